/*
 * Sends QueueMessages to a queue. The second form may hand the send to a task handler when async
 * is set.
 */
package id.meteor.springboot.queue;

public interface QueueSender<K, V> {
	public void sendMessage(QueueMessage<K, V> message);

	public void sendMessage(QueueMessage<K, V> message, boolean async);
}
