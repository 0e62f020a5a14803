/*
 * Holds one Kafka setup. The constructor splits a single configuration map into producer, consumer
 * and common client settings and opens an admin client from the common part. subscribe starts a
 * KafkaSubscriber for each group and records it in a registry of topic, then group, then
 * subscribers; the unsubscribe methods walk that registry to stop and forget them. createSender
 * builds KafkaSender instances from the producer settings.
 */
package id.meteor.springboot.kafka;

import id.meteor.springboot.queue.QueueSender;
import id.meteor.springboot.task.TaskHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.kafka.clients.CommonClientConfigs;
import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.KafkaAdminClient;
import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.producer.ProducerConfig;

public class KafkaClient {
	/**
	 * Keyed by topic name, with each entry mapping group names to their started subscribers; only
	 * subscribe adds entries and only unsubscribe removes them.
	 */
	private final Map<String, SubscriberTopic> subscribers = new HashMap<>();
	private final AdminClient adminClient;
	private final Map<String, Object> producerConfigs;
	private final Map<String, Object> consumerConfigs;
	private final Map<String, Object> commonClientConfigs;
	private final TaskHandler taskHandler;
	
	/**
	 * Kafka Client
	 * 
	 * @param config
	 * @param taskHandler
	 * @throws Exception
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	public KafkaClient(Map<String, Object> config, TaskHandler taskHandler) throws Exception {
		// The caller's map is copied, so the removals below never touch it; a null config yields
		// an empty map.
		Map<String, Object> kconfig = config != null ? new HashMap<>(config) : new HashMap<>();
		// Serializer, deserializer and group id keys are stripped from every shared map;
		// KafkaSender sets its own serializers from the key and value types.
		kconfig.remove(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG);
		kconfig.remove(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG);
		kconfig.remove(ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG);
		kconfig.remove(ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG);
		kconfig.remove(ConsumerConfig.GROUP_ID_CONFIG);
		// All three maps come from the same stripped copy, each filtered by
		// KafkaHelper.getMapConfig against the named config class and then made unmodifiable.
		this.producerConfigs = Collections.unmodifiableMap(KafkaHelper.getMapConfig(ProducerConfig.class, kconfig));
		this.consumerConfigs = Collections.unmodifiableMap(KafkaHelper.getMapConfig(ConsumerConfig.class, kconfig));
		this.commonClientConfigs = Collections.unmodifiableMap(KafkaHelper.getMapConfig(CommonClientConfigs.class, kconfig));
		// The admin client is created from the common client settings alone.
		adminClient = KafkaAdminClient.create(this.commonClientConfigs);
		this.taskHandler = taskHandler;
	}
	
	public KafkaClient(Map<String, Object> config) throws Exception {
		// With no task handler, asynchronous sends from this client's senders run on the calling
		// thread unless a sender gets its own handler.
		this(config, null);
	}
	
	public AdminClient getAdminClient() {
		return adminClient;
	}
	
	public Map<String, Object> getProducerConfigs() {
		return producerConfigs;
	}
	
	public Map<String, Object> getConsumerConfigs() {
		return consumerConfigs;
	}
	
	public Map<String, Object> getCommonClientConfigs() {
		return commonClientConfigs;
	}
	
	public TaskHandler getTaskHandler() {
	    return taskHandler;
	}

	/**
	 * Any topic that should be subscribed, requires at least a group
	 * 
	 * @param keyType
	 * @param valueType
	 * @param groups
	 * @throws Exception
	 */
	public <K, V> void subscribe(Class<K> keyType, Class<V> valueType, KafkaGroup... groups) throws Exception {
		subscribe(keyType, valueType, null, groups);
	}

	/**
	 * Any topic that should be subscribed, requires at least a group
	 * 
	 * @param keyType
	 * @param valueType
	 * @param config
	 * @param groups
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	public <K, V> void subscribe(Class<K> keyType, Class<V> valueType, Map<String, Object> config, KafkaGroup... groups) throws Exception {
		// An empty groups array is rejected before any subscriber starts.
		if (groups.length == 0) throw new RuntimeException("Cannot subscribe an empty groups");

		for (KafkaGroup<K, V> group : groups) {

			// An explicit config replaces the consumer settings entirely instead of merging with
			// them.
			KafkaSubscriber<K, V> kafkaSubscriber = new KafkaSubscriber<K, V>(keyType, valueType, this, config != null ? config : consumerConfigs, group);
			// Each subscriber is started before it is registered; if starting throws, groups
			// earlier in the array stay started and registered, and later ones are never reached.
			kafkaSubscriber.subscribe();

			// Subscribing the same topic and group name again appends another subscriber to that
			// group's list instead of replacing it.
			SubscriberTopic subscriberTopic = this.subscribers.get(group.getTopicName());
			if (subscriberTopic == null) {
				subscriberTopic = new SubscriberTopic();
				subscriberTopic.topicName = group.getTopicName();
				subscriberTopic.groups = new HashMap<String, KafkaClient.SubscriberGroup>();
			}

			SubscriberGroup subscriberGroup = subscriberTopic.groups.get(group.getGroupName());
			if (subscriberGroup == null) {
				subscriberGroup = new SubscriberGroup();
				subscriberGroup.groupName = group.getGroupName();
				subscriberGroup.kafkaSubscribers = new ArrayList<>();
				subscriberTopic.groups.put(subscriberGroup.groupName, subscriberGroup);
			}

			subscriberGroup.kafkaSubscribers.add(kafkaSubscriber);
			this.subscribers.put(subscriberTopic.topicName, subscriberTopic);
		}
	}

	/**
	 * unsubscribe always from all topics or a single topic. Pass a groupName to
	 * unsubscribe by the given group of a topic, otherwise use null
	 * 
	 * @param topicName
	 * @param groupName
	 */
	public void unsubscribe(String topicName, String groupName) {
		// Null works as a wildcard here: a null topicName walks every topic, and a null groupName
		// walks every group of the named topic.
		if (topicName != null) {
			// unsubscribe by a single topic
			SubscriberTopic subscriberTopic = subscribers.get(topicName);
			// Unknown topics and groups are ignored silently.
			if (subscriberTopic == null)
				return;
			if (groupName != null) {
				// unsubscribe by a group of a topic
				SubscriberGroup subscriberGroup = subscriberTopic.groups.get(groupName);
				if (subscriberGroup == null)
					return;
				for (KafkaSubscriber kafkaSubscriber : subscriberGroup.kafkaSubscribers) {
					kafkaSubscriber.unsubscribe();
				}
				// Only the group entry is removed; the topic stays registered even when no groups
				// remain.
				subscriberTopic.groups.remove(groupName);
			} else {
				// unsubscribe all from of a topic
				for (String name : subscriberTopic.groups.keySet()) {
					SubscriberGroup subscriberGroup = subscriberTopic.groups.get(name);
					for (KafkaSubscriber kafkaSubscriber : subscriberGroup.kafkaSubscribers) {
						kafkaSubscriber.unsubscribe();
					}
				}
				// The topic entry stays with an empty group map, so a later subscribe reuses it.
				subscriberTopic.groups.clear();
			}
		} else {
			// unsubscribe by all topic
			for (String name : subscribers.keySet()) {
				SubscriberTopic subscriberTopic = subscribers.get(name);
				for (SubscriberGroup subscriberGroup : subscriberTopic.groups.values()) {
					for (KafkaSubscriber kafkaSubscriber : subscriberGroup.kafkaSubscribers) {
						kafkaSubscriber.unsubscribe();
					}
				}
			}
			// The map is cleared only after the loop, so it is never changed while its keys are
			// being walked.
			subscribers.clear();
		}
	}

	/**
	 * unsubscribe a topic
	 * 
	 * @param topicName
	 */
	public void unsubscribe(String topicName) {
		unsubscribe(topicName, null);
	}

	/**
	 * unsubscribe all topic
	 */
	public void unsubscribe() {
		unsubscribe(null);
	}
	
	/**
	 * create queue sending
	 * 
	 * @param keyType
	 * @param valueType
	 * @return
	 * @throws Exception
	 */
	public <K, V> QueueSender<K, V> createSender(Class<K> keyType, Class<V> valueType) throws Exception {
		return createSender(keyType, valueType, null, null);
	}
	
	/**
	 * create queue sending
	 * 
	 * @param keyType
	 * @param valueType
	 * @param config
	 * @return
	 * @throws Exception
	 */
	public <K, V> QueueSender<K, V> createSender(Class<K> keyType, Class<V> valueType, Map<String, Object> config) throws Exception {
		return createSender(keyType, valueType, config, null);
	}
	
	/**
	 * create queue sending
	 * 
	 * @param keyType
	 * @param valueType
	 * @param config
	 * @param taskHandler
	 * @return
	 * @throws Exception
	 */
	public <K, V> QueueSender<K, V> createSender(Class<K> keyType, Class<V> valueType, Map<String, Object> config, TaskHandler taskHandler) throws Exception {
		// A null config falls back to producerConfigs and a null handler to this client's handler.
		// The sender is not recorded in this client, so the caller keeps it.
		return new KafkaSender<K, V>(keyType, valueType, this, config != null ? config : producerConfigs, taskHandler == null ? this.taskHandler : taskHandler);
	}
	
	/**
	 * Registry entry for one topic, holding its groups by name.
	 */
	private class SubscriberTopic {
		private String topicName;
		private Map<String, SubscriberGroup> groups = new HashMap<>();
	}
	
	/**
	 * Registry entry for one group, listing every subscriber started for it.
	 */
	private class SubscriberGroup {
		private String groupName;
		private List<KafkaSubscriber> kafkaSubscribers = new ArrayList<>(); 
	}
}
