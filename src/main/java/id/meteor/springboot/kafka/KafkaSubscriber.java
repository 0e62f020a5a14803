/*
 * Runs one or more polling threads that read one Kafka topic for a consumer group and pass each
 * record to the group's receiver as a QueueMessage. The constructor chooses key and value
 * deserializers from the given classes and builds one unmodifiable consumer configuration that
 * every thread's own KafkaConsumer shares. Each thread turns a record into a message whose
 * QueueHeader holds the topic, group, thread index and string-decoded headers, then commits that
 * record's offset alone. subscribe and unsubscribe share the messageConsumers list, and subscribe
 * always empties it before starting new threads.
 */
package id.meteor.springboot.kafka;

import id.meteor.springboot.queue.QueueHeader;
import id.meteor.springboot.queue.QueueMessage;
import id.meteor.springboot.util.BeanUtil;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.header.Header;
import org.apache.kafka.common.header.Headers;
import org.apache.kafka.common.serialization.Deserializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A class that is used in subscribing to Kafka topic
 * @param <K> Key type
 * @param <V> Value type
 */
public class KafkaSubscriber<K, V> {

    private static final Logger LOGGER = LoggerFactory.getLogger(KafkaSubscriber.class);

    /**
     * Running consumers in start order; subscribe appends to it and unsubscribe drains it from the
     * front.
     */
    private final List<MessageConsumer> messageConsumers = new ArrayList<>();

    private final Deserializer<K> keyDeserializer;

    private final Deserializer<V> valueDeserializer;

    private final KafkaClient kafkaClient;

    /**
     * The caller's settings, with the deserializer classes and group id set over any entries the
     * caller gave for those keys.
     */
    private final Map<String, Object> consumerConfigs;

    private final KafkaGroup<K, V> kafkaGroup;

    /**
     *
     * @param keyClass The key class
     * @param valueClass The value class
     * @param kafkaClient The Kafka client implementation
     * @param consumerConfigs The consumer configurations
     * @param kafkaGroup The Kafka group subscriber
     * @throws Exception When error occurs during initializing this class
     */
    public KafkaSubscriber(
            Class<K> keyClass, Class<V> valueClass,
            KafkaClient kafkaClient,
            Map<String, Object> consumerConfigs,
            KafkaGroup<K, V> kafkaGroup
    ) throws Exception {
        // A null result means no default deserializer exists for the class, and construction
        // fails.
        this.keyDeserializer = KafkaHelper.getDefaultDeserializer(keyClass);
        if(this.keyDeserializer == null) throw new Exception("KeyDeserializer is null");

        this.valueDeserializer = KafkaHelper.getDefaultDeserializer(valueClass);
        if(this.valueDeserializer == null) throw new Exception("ValueDeserializer is null");

        // The caller's map is copied, so it is never changed here, and a null map is treated as
        // empty.
        final Map<String, Object> kconfig = (consumerConfigs != null) ? new HashMap<>(consumerConfigs) : new HashMap<>();
        kconfig.put(ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG, this.keyDeserializer.getClass().getName());
        kconfig.put(ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG, this.valueDeserializer.getClass().getName());
        // The group is required: a null kafkaGroup throws NullPointerException here.
        kconfig.put(ConsumerConfig.GROUP_ID_CONFIG, kafkaGroup.getGroupName());
        this.consumerConfigs = Collections.unmodifiableMap(kconfig);

        this.kafkaClient = kafkaClient;
        this.kafkaGroup = kafkaGroup;
    }

    public Deserializer<K> getKeyDeserializer() {
        return keyDeserializer;
    }

    public Deserializer<V> getValueDeserializer() {
        return valueDeserializer;
    }

    public KafkaClient getKafkaClient() {
        return kafkaClient;
    }

    public Map<String, Object> getConsumerConfigs() {
        return consumerConfigs;
    }

    public KafkaGroup<K, V> getKafkaGroup() {
        return kafkaGroup;
    }

    /**
     * Subscribing to the Kafka cluster
     */
    public void subscribe() {
        // Stopping first means a second call to subscribe replaces the earlier threads instead of
        // adding to them.
        unsubscribe();

        // Create task runner
        Integer consumers = kafkaGroup.getConsumers();
        // A missing or non-positive count gives one thread; a count of 3 starts threads with
        // indexes 0, 1 and 2.
        if(consumers == null || consumers < 1) consumers = 1;
        for(int i = 0; i < consumers; i++) {
            messageConsumers.add(new MessageConsumer(i).start());
        }
    }

    /**
     * Each consumer is removed before it is stopped, so the list is empty even when one stop takes
     * a while.
     */
    public void unsubscribe() {
        while (!messageConsumers.isEmpty()) {
            messageConsumers.remove(0).stop();
        }
    }

    /**
     * Pairs one KafkaConsumer with the one thread that polls it, since a Kafka consumer is not
     * meant for use from several threads.
     */
    private class MessageConsumer {

        private final Integer index;

        private final KafkaConsumer<K, V> kafkaConsumer;

        private Thread consumerThread;

        public MessageConsumer(Integer index) {
            this.index = index;
            this.kafkaConsumer = new KafkaConsumer<>(consumerConfigs, keyDeserializer, valueDeserializer);
            // Subscribing at construction, before the thread starts, ties this consumer to the
            // single topic of the group.
            kafkaConsumer.subscribe(Arrays.asList(kafkaGroup.getTopicName()));
        }

        private MessageConsumer start() {
            // A consumer that already has a live, uninterrupted thread is returned as is, so start
            // never makes a second thread for it.
            if(consumerThread != null && !consumerThread.isInterrupted()) return this;
            consumerThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // The loop has no exit test of its own; it ends only when something thrown
                    // escapes run, such as the InterruptException the Kafka consumer raises when
                    // its thread is interrupted.
                    while(true) {
                        // Waits at most 100 ms, so an empty batch comes back when nothing has
                        // arrived.
                        ConsumerRecords<K, V> records = kafkaConsumer.poll(Duration.ofMillis(100));
                        // Records polled while no receiver is set are left uncommitted, and the
                        // position goes back to them, so they are polled again once one is set.
                        if(kafkaGroup.getReceiver() == null) {
                            for (TopicPartition partition : records.partitions()) {
                                // Goes back to the first offset of each partition in the batch; a
                                // batch holding offsets 10 to 14 of one partition seeks that
                                // partition to 10.
                                kafkaConsumer.seek(partition, records.records(partition).get(0).offset());
                            }
                            continue;
                        }
                        // Records are handled one at a time in batch order, each delivered and
                        // committed before the next.
                        for (ConsumerRecord<K, V> record : records) {

                            LOGGER.debug(
                                    "{}-{}-Receiver-{}: {}",
                                    kafkaGroup.getTopicName(),
                                    kafkaGroup.getGroupName(),
                                    index,
                                    (record.value())+""
                            );
                            QueueMessage<K, V> message = new QueueMessage<>();
                            message.setValue(record.value());
                            message.setKey(record.key());
                            message.setTimestamp(record.timestamp());

                            QueueHeader qheader = new QueueHeader();
                            qheader.setTopicName(record.topic());
                            qheader.setGroupName(kafkaGroup.getGroupName());
                            // The index tells the receiver which of this group's threads delivered
                            // the message.
                            qheader.setConsumerIndex(index);

                            Headers headers = record.headers();
                            if(headers != null)
                            for(Header header : headers.toArray()) {
                                // Headers without a value are skipped; the rest are decoded with
                                // the platform's default charset.
                                if(header.value() == null) continue;
                                qheader.put(header.key(), new String(header.value()));
                            }
                            message.setHeader(qheader);

                            // A receiver exception is only logged, so it neither ends the thread
                            // nor stops the offset commit below, and the record is not delivered
                            // again.
                            try {
                                kafkaGroup.getReceiver().onMessageReceive(message);
                            }catch (Exception e) {
                                LOGGER.error("", e);
                            }

                            // Commit the offset
                            Map<TopicPartition, OffsetAndMetadata> commitMessage = new HashMap<>();
                            // Kafka stores the next offset to read, so after the record at offset
                            // 41 the commit is 42.
                            commitMessage.put(
                                    new TopicPartition(record.topic(), record.partition()),
                                    new OffsetAndMetadata(record.offset() + 1)
                            );
                            // The commit blocks until the broker answers, once per record.
                            kafkaConsumer.commitSync(commitMessage);
                            LOGGER.debug("Offset committed to Kafka.");

                        }
                    }
                }
            });
            consumerThread.start();
            return this;
        }

        private void stop() {
            if(consumerThread != null) {
                // The interrupt lets a blocked poll end; BeanUtil.stopThread then handles the
                // thread itself.
                if(!consumerThread.isInterrupted()) consumerThread.interrupt();
                BeanUtil.stopThread(consumerThread);
                consumerThread = null;
                // The thread has ended, so closing here leaves the group at once and frees its
                // partitions for the next member.
                kafkaConsumer.close();
            }
        }
    }
}
