/*
 * Receives the QueueMessages of a subscription, one call per message.
 */
package id.meteor.springboot.queue;

public interface QueueReceiver<K, V> {
	public void onMessageReceive(QueueMessage<K, V> message) throws Exception;
}
