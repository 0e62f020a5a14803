/*
 * Starts one embedded single-node broker and one KafkaClient for the whole class, then checks
 * config splitting, topic creation by senders, and consumer groups started by subscribe. It also
 * checks a receiver set after subscribing, and stopping consumers by topic and group. A message
 * goes from KafkaSender.sendMessage through the broker to a consumer thread, which hands a
 * QueueMessage with its headers to the group's receiver. Because delivery is asynchronous, tests
 * poll with await. Before sending, they wait until each group is stable with every member assigned
 * partitions.
 */
package id.meteor.springboot.kafka;

import static org.junit.jupiter.api.Assertions.*;

import id.meteor.springboot.queue.QueueHeader;
import id.meteor.springboot.queue.QueueMessage;
import id.meteor.springboot.queue.QueueReceiver;
import id.meteor.springboot.task.TaskHandler;
import id.meteor.springboot.task.TaskHandlerImpl;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import org.apache.kafka.clients.admin.ConsumerGroupDescription;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.common.ConsumerGroupState;
import org.junit.jupiter.api.*;
import org.slf4j.LoggerFactory;
import org.springframework.kafka.test.EmbeddedKafkaBroker;

class KafkaClientTest {
	static EmbeddedKafkaBroker broker;
	static KafkaClient client;

	/**
	 * Records each message and the thread that delivered it; the collections are concurrent
	 * because each consumer calls in from its own thread.
	 */
	static class Rec implements QueueReceiver<String, String> {
		List<QueueMessage<String, String>> got = new CopyOnWriteArrayList<>();
		Set<Thread> threads = ConcurrentHashMap.newKeySet();

		public void onMessageReceive(QueueMessage<String, String> m) {
			got.add(m);
			threads.add(Thread.currentThread());
		}
	}

	@BeforeAll
	static void start() throws Exception {
		broker = new EmbeddedKafkaBroker(1);
		broker.afterPropertiesSet();
		// Mixes producer, consumer and other keys; splitsConfig expects the client to sort them,
		// with the serializer, deserializer and group.id entries appearing in none of the split
		// maps.
		client = new KafkaClient(Map.of("bootstrap.servers", broker.getBrokersAsString(), "acks", "all", "auto.offset.reset", "earliest",
				"key.serializer", "x", "value.deserializer", "x", "group.id", "x"));
	}

	@AfterAll
	static void stop() {
		// Consumers are stopped before the admin client and broker close, so no consumer thread
		// keeps polling after the broker is gone.
		client.unsubscribe();
		client.getAdminClient().close();
		broker.destroy();
	}

	/**
	 * Header "h" repeats the value, so receivers can check that headers survive the trip through
	 * the broker.
	 */
	static QueueMessage<String, String> msg(String key, String value) {
		QueueMessage<String, String> m = new QueueMessage<>();
		m.setKey(key);
		m.setValue(value);
		m.setHeader(new QueueHeader());
		m.getHeader().put("h", value);
		return m;
	}

	static KafkaSender<String, String> sender(String topic, int partitions, TaskHandler th) throws Exception {
		// Null config and an optional task handler are passed through; setTopics then declares the
		// topic with the given partitions and replication 1, the most one broker allows.
		KafkaSender<String, String> s = (KafkaSender<String, String>) client.createSender(String.class, String.class, null, th);
		s.setTopics(List.of(new NewTopic(topic, partitions, (short) 1)));
		return s;
	}

	/**
	 * Polls every 100 ms for at most 300 tries, about 30 seconds, then asserts once more so a
	 * timeout fails with the condition still false.
	 */
	static void await(BooleanSupplier c) throws Exception {
		for (int i = 0; i < 300 && !c.getAsBoolean(); i++) Thread.sleep(100);
		assertTrue(c.getAsBoolean());
	}

	static void stable(String group, int members) throws Exception {
		// Ready only when the state is STABLE, the member count matches exactly, and no member has
		// an empty assignment; any error while describing counts as not ready.
		await(() -> {
			try {
				ConsumerGroupDescription d = client.getAdminClient().describeConsumerGroups(List.of(group)).all().get().get(group);
				return d.state() == ConsumerGroupState.STABLE && d.members().size() == members
						&& d.members().stream().noneMatch(x -> x.assignment().topicPartitions().isEmpty());
			} catch (Exception e) {
				return false;
			}
		});
	}

	static void topics(String... names) {
		List<NewTopic> l = new ArrayList<>();
		for (String n : names) l.add(new NewTopic(n, 2, (short) 1));
		// Each topic gets 2 partitions.
		KafkaHelper.setupTopic(LoggerFactory.getLogger("test"), client, l);
	}

	static void send(KafkaSender<String, String> s, int from, int to) {
		for (int i = from; i < to; i++) s.sendMessage(msg("k" + i, "v" + i));
	}

	static Set<String> pairs(Rec r) {
		// Builds key=value=header strings; the set collapses duplicate deliveries, so tests
		// compare both the raw count and the set size.
		return r.got.stream().map(m -> m.getKey() + "=" + m.getValue() + "=" + m.getHeader().get("h")).collect(Collectors.toSet());
	}

	@Test
	void splitsConfig() throws Exception {
		assertEquals(Set.of("bootstrap.servers", "acks"), client.getProducerConfigs().keySet());
		assertEquals(Set.of("bootstrap.servers", "auto.offset.reset"), client.getConsumerConfigs().keySet());
		assertEquals(Set.of("bootstrap.servers"), client.getCommonClientConfigs().keySet());
		assertNotNull(client.getAdminClient().listTopics().names().get());
	}

	@Test
	void senderCreatesTopicAndDelivers() throws Exception {
		KafkaSender<String, String> s = sender("t2", 3, null);
		// The first sender may create t2 with 3 partitions. The second is given a TaskHandlerImpl
		// and sends with the flag true, and both messages must still arrive.
		s.setAllowSetupTopic(true);
		s.sendMessage(msg("k1", "v1"));
		TaskHandlerImpl th = new TaskHandlerImpl();
		th.afterPropertiesSet();
		sender("t2", 3, th).sendMessage(msg("k2", "v2"), true);
		assertEquals(3, client.getAdminClient().describeTopics(List.of("t2")).allTopicNames().get().get("t2").partitions().size());
		Rec r = new Rec();
		// Subscribing after sending still gets both records, since auto.offset.reset is earliest.
		client.subscribe(String.class, String.class, new KafkaGroup<>("t2", 1, "g2", r));
		await(() -> r.got.size() == 2);
		assertEquals(Set.of("k1=v1=v1", "k2=v2=v2"), pairs(r));
	}

	@Test
	void subscribeStartsConsumers() throws Exception {
		topics("t3");
		Rec r = new Rec();
		client.subscribe(String.class, String.class, new KafkaGroup<>("t3", 2, "g3", r));
		// With two consumers on two partitions, each holds one partition once stable. The eight
		// keys are then expected to reach consumer indexes 0 and 1 on two distinct threads.
		stable("g3", 2);
		long t0 = System.currentTimeMillis();
		send(sender("t3", 2, null), 0, 8);
		await(() -> r.got.size() >= 8);
		// The extra half second after reaching 8 gives any duplicate delivery time to show up
		// before the exact count is asserted.
		Thread.sleep(500);
		assertEquals(8, r.got.size());
		assertEquals(8, pairs(r).size());
		Set<Integer> index = new HashSet<>();
		for (QueueMessage<String, String> m : r.got) {
			// Turning kN into vN must give the value, and the header must equal the value, so key,
			// value and header of each record arrived together.
			assertEquals(m.getKey().replace('k', 'v') + "=" + m.getValue(), m.getValue() + "=" + m.getHeader().get("h"));
			assertTrue(m.getTimestamp() >= t0);
			assertEquals("t3", m.getHeader().getTopicName());
			assertEquals("g3", m.getHeader().getGroupName());
			index.add(m.getHeader().getConsumerIndex());
		}
		assertEquals(Set.of(0, 1), index);
		assertEquals(2, r.threads.size());
	}

	@Test
	void receiverSetLaterGetsEarlierRecords() throws Exception {
		topics("t7");
		// The group starts with a null receiver; the test expects both records sent meanwhile to
		// reach the receiver set a second later.
		KafkaGroup<String, String> group = new KafkaGroup<>("t7", 1, "g7", null);
		client.subscribe(String.class, String.class, group);
		stable("g7", 1);
		send(sender("t7", 2, null), 0, 2);
		Thread.sleep(1000);
		Rec r = new Rec();
		group.setReceiver(r);
		await(() -> r.got.size() == 2);
		assertEquals(Set.of("k0=v0=v0", "k1=v1=v1"), pairs(r));
	}

	@Test
	void unsubscribeStopsConsumers() throws Exception {
		topics("t4", "t5");
		Rec a = new Rec(), b = new Rec(), c = new Rec();
		// Two groups on t4 each get every t4 record, 8 apiece, while gc reads only t5.
		client.subscribe(String.class, String.class, new KafkaGroup<>("t4", 2, "ga", a), new KafkaGroup<>("t4", 1, "gb", b));
		client.subscribe(String.class, String.class, new KafkaGroup<>("t5", 1, "gc", c));
		stable("ga", 2);
		stable("gb", 1);
		stable("gc", 1);
		KafkaSender<String, String> s4 = sender("t4", 2, null), s5 = sender("t5", 2, null);
		send(s4, 0, 8);
		send(s5, 0, 1);
		await(() -> a.got.size() == 8 && b.got.size() == 8 && c.got.size() == 1);
		assertEquals(2, a.threads.size());
		// Unsubscribing by topic and group stops only ga's threads; gb on the same topic keeps
		// running and still receives record 8.
		client.unsubscribe("t4", "ga");
		assertTrue(a.threads.stream().noneMatch(Thread::isAlive) && b.threads.stream().allMatch(Thread::isAlive));
		send(s4, 8, 9);
		await(() -> b.got.size() == 9);
		// Naming only the topic stops every group on t4, and the no-argument form stops all that
		// remain.
		client.unsubscribe("t4");
		assertTrue(b.threads.stream().noneMatch(Thread::isAlive) && c.threads.stream().allMatch(Thread::isAlive));
		client.unsubscribe();
		assertTrue(c.threads.stream().noneMatch(Thread::isAlive));
		send(s4, 9, 10);
		send(s5, 1, 2);
		Thread.sleep(1500);
		// Nothing sent after unsubscribing is delivered, so the counts stay at 8, 9 and 1.
		assertEquals(List.of(8, 9, 1), List.of(a.got.size(), b.got.size(), c.got.size()));
		Rec again = new Rec();
		// A new subscription reusing group name ga must receive a record sent right after it,
		// without a stability wait.
		client.subscribe(String.class, String.class, new KafkaGroup<>("t4", 1, "ga", again));
		send(s4, 10, 11);
		await(() -> pairs(again).contains("k10=v10=v10"));
	}

	@Test
	void rejectsMissingSerializerOrGroup() {
		KafkaGroup<Object, Object> g = new KafkaGroup<>("t6", 1, "g6", null);
		// Object has no known serializer, so createSender and subscribe fail with messages naming
		// the missing key or value side; subscribe with no groups at all also throws.
		assertEquals("KeySerializer is null", assertThrows(Exception.class, () -> client.createSender(Object.class, String.class)).getMessage());
		assertEquals("ValueSerializer is null", assertThrows(Exception.class, () -> client.createSender(String.class, Object.class)).getMessage());
		assertEquals("KeyDeserializer is null", assertThrows(Exception.class, () -> client.subscribe(Object.class, String.class, g)).getMessage());
		assertEquals("ValueDeserializer is null", assertThrows(Exception.class, () -> client.subscribe(String.class, Object.class, g)).getMessage());
		assertThrows(RuntimeException.class, () -> client.subscribe(String.class, String.class));
	}
}
