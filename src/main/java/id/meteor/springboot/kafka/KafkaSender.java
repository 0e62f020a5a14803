/*
 * Publishes QueueMessages to Kafka through one producer built at construction. The constructor
 * picks default serializers for the key and value types and forces them into a copy of the
 * producer settings. sendMessage can set up topics through KafkaHelper, turns the message header
 * into record headers, sends to the first configured topic, and logs the outcome from the producer
 * callback. setTopics must supply at least one topic before any send.
 */
package id.meteor.springboot.kafka;

import id.meteor.springboot.queue.QueueHeader;
import id.meteor.springboot.queue.QueueMessage;
import id.meteor.springboot.queue.QueueSender;
import id.meteor.springboot.task.TaskHandler;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.producer.Callback;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.common.header.internals.RecordHeaders;
import org.apache.kafka.common.serialization.Serializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KafkaSender<K, V> implements QueueSender<K, V> {
	private static final Logger LOGGER = LoggerFactory.getLogger(KafkaSender.class);
	
	private final Serializer<K> keySerializer;
	private final Serializer<V> valueSerializer;
	private final KafkaClient kafkaClient;
	private final KafkaProducer<K, V> kafkaProducer;
	private final TaskHandler taskHandler;
	private final Map<String, Object> producerConfigs;
	/**
	 * sendMessage targets only the first entry, while setupTopic receives the whole list.
	 */
	private List<NewTopic> topics;
	private boolean allowSetupTopic = false;

	public KafkaSender(Class<K> keyType, Class<V> valueType, KafkaClient kafkaClient, final Map<String, Object> producerConfigs, TaskHandler taskHandler) throws Exception {
		keySerializer = KafkaHelper.getDefaultSerializer(keyType);
		// A missing serializer fails construction before any producer is created.
		if (keySerializer == null) throw new Exception("KeySerializer is null");
		valueSerializer = KafkaHelper.getDefaultSerializer(valueType);
		if (valueSerializer == null) throw new Exception("ValueSerializer is null");

		Map<String, Object> kconfig = producerConfigs != null ? new HashMap<>(producerConfigs): new HashMap<>();
		// These entries override any serializer class names in the given settings, so the producer
		// always uses the serializers chosen here.
		kconfig.put(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, keySerializer.getClass().getName());
		kconfig.put(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, valueSerializer.getClass().getName());
		this.kafkaClient = kafkaClient;
		this.producerConfigs = Collections.unmodifiableMap(kconfig);
		this.kafkaProducer = new KafkaProducer<>(kconfig);
		this.taskHandler = taskHandler;
	}
	
	public Serializer<K> getKeySerializer() {
		return keySerializer;
	}

	public Serializer<V> getValueSerializer() {
		return valueSerializer;
	}

	public List<NewTopic> getTopics() {
		return topics;
	}

	public void setTopics(List<NewTopic> topics) {
		this.topics = topics;
	}

	public boolean isAllowSetupTopic() {
		return allowSetupTopic;
	}

	public void setAllowSetupTopic(boolean allowSetupTopic) {
		this.allowSetupTopic = allowSetupTopic;
	}

	public TaskHandler getTaskHandler() {
	    return taskHandler;
	}
	
	public KafkaClient getKafkaClient() {
		return kafkaClient;
	}
	
	public Map<String, Object> getProducerConfigs() {
		return producerConfigs;
	}
	
	@Override
	public void sendMessage(QueueMessage<K, V> message) {
		// With allowSetupTopic on, topic setup runs on every send, not just once.
		if (allowSetupTopic) KafkaHelper.setupTopic(LOGGER, kafkaClient, topics);
		
		QueueHeader header  = message.getHeader();
		RecordHeaders headers = null;
		// A null header sends no headers; null values are skipped, and the rest are encoded with
		// the platform default charset.
		if (header != null) {
			headers = new RecordHeaders();
			for (String name : header.keySet()) {
				String value = header.get(name);
				if (value != null) {
					headers.add(name, value.getBytes());
				}
			}
		}
		// The partition is left null so the producer's partitioner chooses it.
		final ProducerRecord<K, V> record = new ProducerRecord<>(topics.get(0).name(), null, message.getKey(), message.getValue(), headers);
		// send returns at once; delivery success or failure is only logged in the callback and
		// never reported to the caller.
		kafkaProducer.send(record, new Callback() {
			@Override
			public void onCompletion(final RecordMetadata metadata, final Exception exception) {
				if (exception != null) LOGGER.error( "### Message {} failed on topic={}, partition={}, offset={}: {}", record.value(), metadata.topic(), metadata.partition(), metadata.offset(), exception );
				else LOGGER.debug( "### Message {} written on topic={}, partition={}, offset={}: {}", record.value(), metadata.topic(), metadata.partition(), metadata.offset(), exception );
			}
		});
	}
	
	@Override
	public void sendMessage(QueueMessage<K, V> message, boolean async) {
		// With async set and a task handler present, the send runs on the handler; otherwise it
		// runs on the calling thread.
		if (async && taskHandler != null) {
			taskHandler.execute(new Runnable() {
				@Override
				public void run() {
					sendMessage(message);
				}
			});
		} else {
			sendMessage(message);
		}
	}
}
