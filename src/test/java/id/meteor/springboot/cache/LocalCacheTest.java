/*
 * Tests the in-process cache handlers. LocalCacheHandler is checked for eviction at its limit,
 * skipped or stored nulls, returned copies and expiry. LocalCacheGroupHandler is checked for
 * per-group settings and for rejecting bad group lists. Both throw on get until afterPropertiesSet
 * has run.
 */
package id.meteor.springboot.cache;

import static org.junit.jupiter.api.Assertions.*;

import java.util.*;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.jupiter.api.Test;

class LocalCacheTest {

	/**
	 * A null argument becomes limit 0, nullable false or expiry 0, so every Optional holds a
	 * value.
	 */
	static CacheGroupProperties group(String name, Integer limit, Boolean nullable, Long expiry) {
		CacheGroupProperties p = new CacheGroupProperties();
		p.setName(name);
		p.setLimit(Optional.ofNullable(limit).or(() -> Optional.of(0)));
		p.setNullable(Optional.ofNullable(nullable).or(() -> Optional.of(false)));
		p.setExpiry(Optional.ofNullable(expiry).or(() -> Optional.of(0L)));
		return p;
	}

	@SuppressWarnings("unchecked")
	@Test
	void handlerCachesCopiesEvictsAndExpires() throws Exception {
		LocalCacheHandler h = new LocalCacheHandler();
		assertThrows(RuntimeException.class, () -> h.get(String.class, "a"));
		h.setLimit(2);
		h.afterPropertiesSet();
		AtomicInteger calls = new AtomicInteger();
		// The loader runs only on a miss. The list added to on the next line is not the cached
		// one, since the later get still returns [x, 1].
		h.get(ArrayList.class, "a", () -> new ArrayList<>(List.of("x", calls.incrementAndGet())));
		h.get(ArrayList.class, "a", () -> new ArrayList<>(List.of("y", calls.incrementAndGet()))).add("z");
		assertEquals(List.of("x", 1), h.get(ArrayList.class, "a"));
		// A null from the loader is not stored, so the next get runs its loader. The result "v2"
		// shows calls is at 2, so the "y" loader never ran.
		assertNull(h.get(String.class, "n", () -> null));
		assertEquals("v2", h.get(String.class, "n", () -> "v" + calls.incrementAndGet()));
		assertEquals("v2", h.get(String.class, "n"));
		// With limit 2, putting b after a and n evicts a, the oldest entry, and keys keeps
		// insertion order.
		h.put(String.class, "b", "B");
		assertEquals(List.of("n", "b"), h.keys());
		assertNull(h.get(ArrayList.class, "a"));
		// Expire takes milliseconds: after 120 ms the 50 ms entry is gone and only n is left.
		h.expire("b", 50);
		Thread.sleep(120);
		assertNull(h.get(String.class, "b"));
		assertEquals(1, h.size());
		h.delete("n");
		assertEquals(0, h.size());
		h.put(String.class, "c", "C");
		h.clear();
		assertNull(h.get(String.class, "c"));

		// A nullable handler stores the null, so the later loader "v" is not used. With no limit
		// set, size reports -1 and keys returns null.
		LocalCacheHandler n = new LocalCacheHandler();
		n.setNullable(true);
		n.afterPropertiesSet();
		assertNull(n.get(String.class, "k", () -> null));
		assertNull(n.get(String.class, "k", () -> "v"));
		assertEquals(-1, n.size());
		assertNull(n.keys());
	}

	@Test
	void groupsKeepTheirOwnSettings() throws Exception {
		LocalCacheGroupHandler h = new LocalCacheGroupHandler();
		// g1 has limit 1, is nullable and expires after 100 ms; g2 takes the defaults.
		h.setGroups(List.of(group("g1", 1, true, 100L), group("g2", null, null, null)));
		assertThrows(RuntimeException.class, () -> h.get(String.class, "g1", "a"));
		h.afterPropertiesSet();
		h.put(String.class, "g1", "a", "A");
		// Under limit 1, the null for b pushes out a. The stored null then wins over the loader.
		h.put(String.class, "g1", "b", null);
		assertEquals(List.of("b"), h.keys("g1"));
		assertNull(h.get(String.class, "g1", "b", () -> "B"));
		h.put(String.class, "g2", "a", "A2");
		// g2 is not nullable, so the null is dropped and the loader's B is returned. Its limit of
		// 0 makes size report -1.
		h.put(String.class, "g2", "b", null);
		assertEquals("B", h.get(String.class, "g2", "b", () -> "B"));
		assertEquals(-1, h.size("g2"));
		// g1's 100 ms expiry applies both to put entries and to loaded ones such as d.
		h.put(String.class, "g1", "c", "C");
		Thread.sleep(200);
		assertNull(h.get(String.class, "g1", "c"));
		assertEquals("D", h.get(String.class, "g1", "d", () -> "D"));
		Thread.sleep(200);
		assertNull(h.get(String.class, "g1", "d"));
		assertEquals("A2", h.get(String.class, "g2", "a"));
		assertThrows(RuntimeException.class, () -> h.get(String.class, "g3", "a"));

		// Each list must fail: empty, a null name, a blank name, and two names equal after
		// trimming.
		for (List<CacheGroupProperties> bad : List.of(List.<CacheGroupProperties>of(), List.of(group(null, 1, null, null)),
				List.of(group(" ", 1, null, null)), List.of(group("a", 1, null, null), group(" a ", 2, null, null)))) {
			LocalCacheGroupHandler b = new LocalCacheGroupHandler();
			b.setGroups(bad);
			assertThrows(Exception.class, b::afterPropertiesSet);
		}
	}
}
