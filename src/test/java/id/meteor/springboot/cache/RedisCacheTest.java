/*
 * Tests the Redis cache handlers against a real redis-server started on a free local port with
 * persistence off. A shared RedisTemplate with string keys and raw byte values lets the tests look
 * directly at what the handlers store. The handler test covers prefixes, eviction at the limit,
 * stored null markers, TTLs and writes through a task handler. The group test covers each group's
 * own prefix, limit, nullability and expiry.
 */
package id.meteor.springboot.cache;

import static id.meteor.springboot.cache.LocalCacheTest.group;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.jupiter.api.Assertions.*;

import java.net.ServerSocket;
import id.meteor.springboot.task.TaskHandlerImpl;
import id.meteor.springboot.task.TaskProperties;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.jupiter.api.*;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.RedisSerializer;

class RedisCacheTest {

	static Process server;
	static LettuceConnectionFactory factory;
	static RedisTemplate<String, byte[]> t = new RedisTemplate<>();

	@BeforeAll
	static void start() throws Exception {
		int port;
		// Binding port 0 lets the OS pick a free port; the socket is closed so redis-server can
		// bind that port.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		// An empty --save and --appendonly no stop the server from writing to disk, and its output
		// is discarded.
		server = new ProcessBuilder("/usr/bin/redis-server", "--port", "" + port, "--bind", "127.0.0.1", "--save", "",
				"--appendonly", "no").redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		factory = new LettuceConnectionFactory("127.0.0.1", port);
		factory.afterPropertiesSet();
		t.setConnectionFactory(factory);
		t.setKeySerializer(RedisSerializer.string());
		t.setValueSerializer(RedisSerializer.byteArray());
		t.afterPropertiesSet();
		// Polls until the server answers, sleeping 50 ms between tries, and rethrows the last
		// error after about 100 failures (roughly 5 s).
		for (int i = 0;; i++) {
			try {
				t.hasKey("x");
				break;
			} catch (RuntimeException e) {
				if (i > 100) throw e;
				Thread.sleep(50);
			}
		}
	}

	@AfterAll
	static void stop() throws Exception {
		// Closes the client connections before killing the server; waitFor blocks until the
		// process has exited.
		factory.destroy();
		server.destroy();
		server.waitFor();
	}

	@Test
	void handlerKeepsKeyListNullsAndTtl() throws Exception {
		RedisCacheHandler h = new RedisCacheHandler();
		// afterPropertiesSet fails without a template.
		assertThrows(Exception.class, h::afterPropertiesSet);
		h.setRedisTemplate(t);
		h.setPrefix("p:");
		h.setLimit(2);
		h.setNullable(true);
		assertThrows(RuntimeException.class, () -> h.get(String.class, "a"));
		h.afterPropertiesSet();
		AtomicInteger calls = new AtomicInteger();
		Callable<String> c = () -> "A" + calls.incrementAndGet();
		h.get(String.class, "a", c);
		assertEquals("A1", h.get(String.class, "a", c));
		assertNull(h.get(String.class, "n", () -> null));
		// A stored null is kept as a single zero byte under the prefixed key. The later get
		// returns null without calling c.
		assertArrayEquals(new byte[] { 0 }, t.opsForValue().get("p:n"));
		assertNull(h.get(String.class, "n", c));
		// Keys carry the prefix and keep insertion order. With limit 2, putting b deletes the
		// oldest key, p:a, from Redis itself.
		assertEquals(List.of("p:a", "p:n"), h.keys());
		h.put(String.class, "b", "B");
		assertFalse(t.hasKey("p:a"));
		assertEquals(List.of("p:n", "p:b"), h.keys());
		h.delete("n");
		assertFalse(t.hasKey("p:n"));
		assertEquals(1, h.size());
		h.clear();
		assertFalse(t.hasKey("p:b"));
		assertEquals(0, h.size());
		h.put(String.class, "e", "E");
		// expire sets a Redis TTL in milliseconds, so the remaining time is above 0 and at most
		// 150.
		h.expire("e", 150);
		long ttl = t.getExpire("p:e", MILLISECONDS);
		assertTrue(ttl > 0 && ttl <= 150);
		Thread.sleep(300);
		assertNull(h.get(String.class, "e"));

		// A second handler writes through a task handler with 4 core threads, so puts may finish
		// later. The loop waits up to 3 s (30 × 100 ms) for all 40, and limit 100 evicts none.
		TaskProperties p = new TaskProperties();
		p.setCorePoolSize(Optional.of(4));
		TaskHandlerImpl th = new TaskHandlerImpl();
		th.setTaskProperties(p);
		th.afterPropertiesSet();
		RedisCacheHandler m = new RedisCacheHandler();
		m.setRedisTemplate(t);
		m.setPrefix("m:");
		m.setLimit(100);
		m.setTaskHandler(th);
		m.afterPropertiesSet();
		for (int i = 0; i < 40; i++) m.put(String.class, "k" + i, "v");
		for (int i = 0; i < 30 && m.size() < 40; i++) Thread.sleep(100);
		assertEquals(40, m.size());
		th.destroy();
	}

	@Test
	void groupsUseOwnPrefixLimitAndTtl() throws Exception {
		RedisCacheGroupHandler h = new RedisCacheGroupHandler();
		// Group names are used as key prefixes: keys("g1:") lists "g1:b".
		h.setGroups(List.of(group("g1:", 1, true, 200L), group("g2:", null, null, null)));
		assertThrows(Exception.class, h::afterPropertiesSet);
		h.setRedisTemplate(t);
		assertThrows(RuntimeException.class, () -> h.get(String.class, "g1:", "a"));
		h.afterPropertiesSet();
		h.put(String.class, "g1:", "a", "A");
		// Under limit 1, the null for b removes a from Redis. g1 is nullable, so b is kept with a
		// TTL of at most 200 ms.
		h.put(String.class, "g1:", "b", null);
		assertEquals(List.of("g1:b"), h.keys("g1:"));
		assertFalse(t.hasKey("g1:a"));
		assertNull(h.get(String.class, "g1:", "b", () -> "B"));
		long ttl = t.getExpire("g1:b", MILLISECONDS);
		assertTrue(ttl > 0 && ttl <= 200);
		h.put(String.class, "g2:", "a", "A2");
		// g2 is not nullable, so the null b is never written. With no expiry, getExpire returns
		// -1, meaning no TTL, and size and keys report -1 and null.
		h.put(String.class, "g2:", "b", null);
		assertFalse(t.hasKey("g2:b"));
		assertEquals(-1L, t.getExpire("g2:a"));
		assertEquals(-1, h.size("g2:"));
		assertNull(h.keys("g2:"));
		// g1:b has expired after 300 ms, and a loaded entry such as d gets the same TTL.
		Thread.sleep(300);
		assertFalse(t.hasKey("g1:b"));
		assertEquals("D", h.get(String.class, "g1:", "d", () -> "D"));
		ttl = t.getExpire("g1:d", MILLISECONDS);
		assertTrue(ttl > 0 && ttl <= 200);
		assertEquals("A2", h.get(String.class, "g2:", "a"));
		assertThrows(RuntimeException.class, () -> h.get(String.class, "g3", "a"));
		RedisCacheGroupHandler d = new RedisCacheGroupHandler();
		d.setRedisTemplate(t);
		// "a" and " a" clash after trimming, so afterPropertiesSet fails.
		d.setGroups(List.of(group("a", 1, null, null), group(" a", 1, null, null)));
		assertThrows(Exception.class, d::afterPropertiesSet);
	}
}
