/*
 * Static helpers for the Kafka classes. getMapConfig keeps the entries of a map that one Kafka
 * config class names in its *_CONFIG constants. getDefaultSerializer and getDefaultDeserializer
 * give Kafka's own serializer for a type, or null when Kafka has none. setupTopic creates, through
 * the client's admin client, the topics the broker does not have yet.
 */
package id.meteor.springboot.kafka;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.common.errors.TopicExistsException;
import org.apache.kafka.common.serialization.Deserializer;
import org.apache.kafka.common.serialization.Serde;
import org.apache.kafka.common.serialization.Serdes;
import org.apache.kafka.common.serialization.Serializer;
import org.slf4j.Logger;

public class KafkaHelper {
	private KafkaHelper() {
	}

	/**
	 * The entries of map whose key is the value of one of configClass's public static String
	 * constants ending in _CONFIG.
	 */
	public static Map<String, Object> getMapConfig(Class<?> configClass, Map<String, Object> map) {
		Map<String, Object> result = new HashMap<>();
		if (map == null) return result;
		for (Field field : configClass.getFields()) {
			if (!Modifier.isStatic(field.getModifiers()) || field.getType() != String.class || !field.getName().endsWith("_CONFIG")) continue;
			try {
				String name = (String) field.get(null);
				if (name != null && map.containsKey(name)) result.put(name, map.get(name));
			} catch (IllegalAccessException e) {
				// public fields only, so this does not happen
			}
		}
		return result;
	}

	public static <T> Serializer<T> getDefaultSerializer(Class<T> type) {
		Serde<T> serde = getDefaultSerde(type);
		return serde != null ? serde.serializer() : null;
	}

	public static <T> Deserializer<T> getDefaultDeserializer(Class<T> type) {
		Serde<T> serde = getDefaultSerde(type);
		return serde != null ? serde.deserializer() : null;
	}

	/**
	 * Kafka's built-in serde for String, Short, Integer, Long, Float, Double, byte[], ByteBuffer,
	 * Bytes, UUID and Void; null for any other type.
	 */
	private static <T> Serde<T> getDefaultSerde(Class<T> type) {
		if (type == null) return null;
		try {
			return Serdes.serdeFrom(type);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/**
	 * Failures are logged, not thrown; a topic created meanwhile by another client is not one.
	 */
	public static void setupTopic(Logger logger, KafkaClient kafkaClient, List<NewTopic> topics) {
		if (topics == null || topics.isEmpty()) return;
		try {
			Set<String> names = kafkaClient.getAdminClient().listTopics().names().get();
			List<NewTopic> missing = new ArrayList<>();
			for (NewTopic topic : topics) {
				if (!names.contains(topic.name())) missing.add(topic);
			}
			if (missing.isEmpty()) return;
			kafkaClient.getAdminClient().createTopics(missing).all().get();
			logger.info("### Topics created: {}", missing);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			logger.error("### Topic setup interrupted: {}", topics);
		} catch (Exception e) {
			if (e.getCause() instanceof TopicExistsException) logger.debug("### Topic already exists: {}", e.getCause().getMessage());
			else logger.error("### Topic setup failed: " + topics, e);
		}
	}
}
