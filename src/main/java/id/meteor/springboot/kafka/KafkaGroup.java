/*
 * Holds one subscription: the topic and group names that key KafkaClient's registry, a consumer
 * count, and the receiver for messages. It can be filled through the full constructor or through
 * the setters.
 */
package id.meteor.springboot.kafka;

import id.meteor.springboot.queue.QueueReceiver;

public class KafkaGroup<K, V> {
	private String topicName;
	private String groupName;
	private Integer consumers;
	private QueueReceiver<K, V> receiver;
	
	public KafkaGroup() {
		super();
	}

	/**
	 * The arguments come in the order topic, consumer count, group name, receiver, which differs
	 * from the field order.
	 */
	public KafkaGroup(String topicName, Integer consumers, String groupName, QueueReceiver<K, V> receiver) {
		this.topicName = topicName;
		this.groupName = groupName;
		this.consumers = consumers;
		this.receiver = receiver;
	}

	public void setTopicName(final String topicName) {
		this.topicName = topicName;
	}

	public void setGroupName(final String groupName) {
		this.groupName = groupName;
	}

	public void setConsumers(final Integer consumers) {
		this.consumers = consumers;
	}

	public void setReceiver(final QueueReceiver<K, V> receiver) {
		this.receiver = receiver;
	}

	public String getTopicName() {
		return topicName;
	}

	public String getGroupName() {
		return groupName;
	}

	public Integer getConsumers() {
		return consumers;
	}

	public QueueReceiver<K, V> getReceiver() {
		return receiver;
	}
}
