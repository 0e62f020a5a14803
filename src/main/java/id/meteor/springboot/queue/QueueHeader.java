/*
 * The headers of a QueueMessage by name. A received message's header also names the topic, the
 * group and the index of the consumer that read it; these are not sent as headers.
 */
package id.meteor.springboot.queue;

import java.util.HashMap;

public class QueueHeader extends HashMap<String, String> {
	private static final long serialVersionUID = 1L;

	private String topicName;
	private String groupName;
	private Integer consumerIndex;

	public String getTopicName() {
		return topicName;
	}

	public void setTopicName(String topicName) {
		this.topicName = topicName;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public Integer getConsumerIndex() {
		return consumerIndex;
	}

	public void setConsumerIndex(Integer consumerIndex) {
		this.consumerIndex = consumerIndex;
	}
}
