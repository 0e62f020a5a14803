/*
 * One message of a queue: key, value, the timestamp given by the queue and the header.
 */
package id.meteor.springboot.queue;

public class QueueMessage<K, V> {
	private K key;
	private V value;
	private Long timestamp;
	private QueueHeader header;

	public K getKey() {
		return key;
	}

	public void setKey(K key) {
		this.key = key;
	}

	public V getValue() {
		return value;
	}

	public void setValue(V value) {
		this.value = value;
	}

	public Long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Long timestamp) {
		this.timestamp = timestamp;
	}

	public QueueHeader getHeader() {
		return header;
	}

	public void setHeader(QueueHeader header) {
		this.header = header;
	}
}
