/*
 * Tests AdminHandlerImpl end to end against JPA fixture databases. Each test builds an
 * EntityTrxManager whose default manager is "a" and initializes the handler. Most tests then seed
 * three parents and three children through the create action, and call actions by admin entity
 * name through run. The tests cover metadata from info, filters with nested groups and dotted
 * paths, ordering, projection and paging, soft-deleted notes, composite and embedded ids, map
 * keys, grid loading errors, JSON output of lazy relations, and the return of every pooled
 * connection.
 */
package id.meteor.springboot.admin;

import static id.meteor.springboot.admin.AdminAction.*;
import static id.meteor.springboot.type.ConditionType.*;
import static org.junit.jupiter.api.Assertions.*;

import id.meteor.springboot.entity.EntityTrxManager;
import id.meteor.springboot.fixture.*;
import id.meteor.springboot.mapper.DataMapper;
import id.meteor.springboot.object.*;
import id.meteor.springboot.type.*;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.*;

import org.hibernate.Hibernate;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.springframework.transaction.PlatformTransactionManager;

import com.zaxxer.hikari.HikariDataSource;

class AdminHandlerImplTest {
	AdminHandlerImpl h;

	/**
	 * The map must hold a manager named "a", since that name is made the default. Managers and the
	 * default name are set before afterPropertiesSet, and the handler's setters before initialize.
	 * Most tests pass null for grids.
	 */
	void init(String grids, Map<String, PlatformTransactionManager> managers) throws Exception {
		EntityTrxManager trx = new EntityTrxManager();
		trx.setTransactionManagers(managers);
		trx.setDefaultTrxManagerName("a");
		trx.afterPropertiesSet();
		h = new AdminHandlerImpl();
		h.setEntityTrxManager(trx);
		h.setGridResourcesLocation(grids);
		h.initialize();
	}

	/**
	 * Builds the database named db through TestJpa, then seeds it.
	 */
	List<String> init(String db) throws Exception {
		return init(TestJpa.manager(db));
	}

	List<String> init(PlatformTransactionManager manager) throws Exception {
		init(null, Map.of("a", manager));
		// The amount is 10 * (ids.size() + 1), taken before each add, giving alpha 10, beta 20 and
		// gamma 30. The cast shows that create returns the saved entity, and its generated id is
		// collected in insert order.
		List<String> ids = new ArrayList<>();
		for (String n : List.of("alpha", "beta", "gamma"))
			ids.add(((Parent) run(create, "parent", req(null, "name", n, "amount", 10 * (ids.size() + 1)))).getId());
		// Children get ids 1 to 3 with rank equal to id, and only child 2 is named y. i % 2 == 1
		// picks ids.get(0) for i = 1 and 3 (alpha) and ids.get(1) for i = 2 (beta). Alpha
		// therefore has ranks 1 and 3, beta has rank 2 and gamma has no children.
		for (int i = 1; i < 4; i++)
			run(create, "child", req(null, "id", i, "name", i == 2 ? "y" : "x", "rank", i, "parent", Map.of("id", ids.get(i % 2 == 1 ? 0 : 1))));
		return ids;
	}

	<T> T run(AdminAction action, String entity, AdminRequest r) throws Exception {
		// Resolves the entity by its admin name under the default manager. The generic return lets
		// callers assign the result without a cast, and the cast is unchecked.
		return h.execute(action, h.getEntityInfo(h.getDefaultTrxManagerInfo(), entity), r);
	}

	/**
	 * kv alternates key and value, so an odd count throws at kv[i + 1]. The value map is a mutable
	 * HashMap, and the handler can write back into it: the counter test reads 42L from it after
	 * create.
	 */
	static AdminRequest req(Object id, Object... kv) {
		AdminRequest r = new AdminRequest();
		r.setId(id);
		r.setValue(new HashMap<>());
		for (int i = 0; i < kv.length; i += 2) r.getValue().put((String) kv[i], kv[i + 1]);
		return r;
	}

	/**
	 * Builds an empty request whose top-level filters are those given. List.of rejects a null
	 * element.
	 */
	static AdminRequest where(WhereFilter... f) {
		AdminRequest r = req(null);
		r.setFilter(List.of(f));
		return r;
	}

	/**
	 * Passes for any Exception whose message contains text. The message is also the failure text,
	 * so a mismatch prints it.
	 */
	static void fails(String text, Executable e) {
		String m = assertThrows(Exception.class, e).getMessage();
		assertTrue(m.contains(text), m);
	}

	@Test
	void info() throws Exception {
		// Two managers, a and b, each with its own database.
		init(null, Map.of("a", TestJpa.manager("info-a"), "b", TestJpa.manager("info-b")));
		assertEquals(Set.of("a", "b"), h.info(null, null).keySet());
		List<AdminEntity> all = h.info("b", null).get("b");
		assertTrue(all.stream().anyMatch(e -> e.getEntity().equals("note")));
		// Hidden is a mapped entity (the entity tests save it), yet info does not list it.
		assertFalse(all.stream().anyMatch(e -> e.getEntity().equals("hidden")));
		AdminEntity parent = h.info(null, "parent").get("a").get(0);
		assertEquals(IdType.standard, parent.getId().getIdType());
		// Fields are checked by position: index 1 is name, with length 50 and not nullable, and
		// index 4 is a lazy collection.
		AdminField name = parent.getFields().get(1);
		assertEquals(List.of("name", 50, false), List.of(name.getName(), name.getLength(), name.getNullable()));
		assertTrue(parent.getFields().get(4).getLazyCollection());
		AdminField ref = h.info("b", "child").get("b").get(0).getFields().get(3);
		assertEquals(List.of("parent", true), List.of(ref.getEntity(), ref.getLazyObject()));
		// Pair has a composite id over code and part; embed has an embedded id whose second field
		// is seq.
		AdminId pair = h.info("a", "pair").get("a").get(0).getId();
		assertEquals(List.of(IdType.composite, List.of("code", "part")), List.of(pair.getIdType(), pair.getFields()));
		AdminId embed = h.info("a", "embed").get("a").get(0).getId();
		assertEquals(IdType.embedded, embed.getIdType());
		assertEquals("seq", embed.getEmbeddedId().getFields().get(1).getName());
		fails("manager is not found", () -> h.info("nope", null));
		// Scanning the admin test package as well picks up Twin, whose admin name "parent"
		// collides with the fixture's.
		fails("Duplicate Admin name", () -> init(null, Map.of("a", TestJpa.manager("dup", "id.meteor.springboot.fixture", "id.meteor.springboot.admin"))));
	}

	@Test
	void list() throws Exception {
		init("list");
		// The dotted path parent.name joins through the relation, and "-rank" orders descending,
		// so alpha's children come back as ranks 3 then 1.
		AdminRequest o = where(WhereFilter.AND("parent.name", EQUAL, "alpha"));
		o.setOrder(List.of("-rank"));
		assertEquals(List.of(3, 1), ((List<Child>) run(list, "child", o)).stream().map(Child::getRank).toList());
		AdminRequest r = req(null);
		WhereFilter group = new WhereFilter();
		// The group reads (name = alpha OR name = beta) AND amount > 15. Alpha's 10 fails, so only
		// beta (20) is left, and concatenating the names shows that exactly one row is returned.
		group.setFilter(List.of(WhereFilter.AND("name", EQUAL, "alpha"), new WhereFilter("name", EQUAL, LogicalType.or, "beta")));
		List<Parent> ps = run(list, "parent", where(group, WhereFilter.AND("amount", GREATER, "15")));
		assertEquals("beta", ps.stream().map(Parent::getName).reduce("", String::concat));
		// The path children.name reaches through the collection; only child 2, under beta, is
		// named y.
		ps = run(list, "parent", where(WhereFilter.AND("children.name", EQUAL, "y")));
		assertEquals("beta", ps.get(0).getName());
		// "name;drop" is not taken as a field name and fails with "Unknown field".
		o.setOrder(List.of("name;drop"));
		fails("Unknown field", () -> run(list, "child", o));
		r = req(null);
		// Projecting ["name"] returns plain strings. Ordered by name, start 1 with limit 1 skips
		// alpha and returns beta.
		r.setField(List.of("name"));
		r.setOrder(List.of("name"));
		r.setStart(1);
		r.setLimit(1);
		assertEquals(List.of("beta"), run(list, "parent", r));
		r = req(null);
		// Page 2 of size 2 with count set: 3 records, total (3 + 2 - 1) / 2 = 2 pages, and the
		// second page holds 1 row.
		r.setPage(Page.of(2, 2));
		r.getPage().setCount(true);
		Page<?> p = run(list, "parent", r);
		assertEquals(List.of(3L, 2L, 1), List.of(p.getRecords(), p.getTotal(), p.getData().size()));
		r.setPage(new Page<>());
		// With all set on a fresh page, all 3 rows come back and the index is returned as null.
		r.getPage().setAll(true);
		p = run(list, "parent", r);
		assertEquals(3, p.getData().size());
		assertNull(p.getIndex());
		// Of two notes, one is deleted, and the list shows only the other, so soft-deleted rows
		// are left out.
		run(create, "note", req(null, "title", "t1"));
		run(delete, "note", req(((Note) run(create, "note", req(null, "title", "t2"))).getId()));
		assertEquals(1, ((List<?>) run(list, "note", req(null))).size());
	}

	@Test
	void createAndFind() throws Exception {
		List<String> ids = init("single");
		// Generated parent ids are longer than 4 characters.
		assertTrue(ids.get(0).length() > 4);
		assertEquals("alpha", ((Parent) run(single, "parent", req(ids.get(0)))).getName());
		// The given id P-1 is kept. The date "02/01/2020" is read day first, giving 2 January
		// 2020.
		run(create, "parent", req("P-1", "name", "given", "born", "02/01/2020"));
		assertEquals(LocalDate.of(2020, 1, 2), ((Parent) run(unique, "parent", where(WhereFilter.AND("name", EQUAL, "given")))).getBorn());
		assertNotNull(run(single, "parent", req("P-1")));
		// amount > 5 matches all three parents, so unique fails.
		fails("Multiple data result", () -> run(unique, "parent", where(WhereFilter.AND("amount", GREATER, "5"))));
		run(create, "pair", req(null, "code", "A", "part", 1, "label", "l"));
		// A composite id can be given as a map of its parts, and an embedded id as its key object
		// or through the dotted path key.zone.
		assertEquals("l", ((Pair) run(unique, "pair", req(Map.of("code", "A", "part", 1)))).getLabel());
		run(create, "embed", req(null, "key", Map.of("zone", "z", "seq", 1), "label", "e"));
		assertEquals("e", ((Embed) run(single, "embed", req(new EmbedKey("z", 1)))).getLabel());
		assertEquals("e", ((Embed) run(unique, "embed", where(WhereFilter.AND("key.zone", EQUAL, "z")))).getLabel());
		String note = ((Note) run(create, "note", req(null, "title", "t"))).getId();
		run(delete, "note", req(note));
		assertNull(run(single, "note", req(note)));
		// After delete, single returns null, but the row can still be read in the session with
		// isDeleted set.
		assertTrue(h.getDefaultTrxManagerInfo().transaction(s -> s.get(Note.class, note)).getIsDeleted());
		// The string "3" for hits is converted to the number 3.
		Long counter = ((Counter) run(create, "counter", req(null, "label", "visits", "hits", "3"))).getId();
		assertEquals(3, ((Counter) run(single, "counter", req(counter))).getHits());
		// The string id "42" is converted, and create writes 42L back into the request's value
		// map.
		AdminRequest given = req(null, "id", "42", "label", "given");
		assertNotNull(((Counter) run(create, "counter", given)).getId());
		assertEquals(42L, given.getValue().get("id"));
	}

	@Test
	void updateAndDelete() throws Exception {
		List<String> ids = init("update");
		String id = ids.get(0);
		// The "id" inside the value does not move the entity: it is still found under its own id
		// with the new values. The amount is compared with compareTo because BigDecimal equals
		// also compares scale, and "03/04/2021" becomes 3 April 2021.
		run(update, "parent", req(id, "name", "a2", "amount", "12.5", "born", "03/04/2021", "id", "other"));
		Parent p = run(single, "parent", req(id));
		assertEquals(List.of("a2", 0, LocalDate.of(2021, 4, 3)), List.of(p.getName(), p.getAmount().compareTo(new BigDecimal("12.5")), p.getBorn()));
		fails("Entity is not found", () -> run(update, "parent", req("nope", "name", "x")));
		Long child = ((List<Child>) run(list, "child", req(null))).get(0).getId();
		// A map holding only the id is enough to repoint the child at gamma.
		run(update, "child", req(child, "parent", Map.of("id", ids.get(2))));
		assertEquals(1, ((List<?>) run(list, "child", where(WhereFilter.AND("parent.name", EQUAL, "gamma")))).size());
		run(delete, "child", req(child));
		assertNull(run(single, "child", req(child)));
		fails("id is required", () -> run(delete, "child", req(null)));
	}

	@Test
	void releasesPooledConnections() throws Exception {
		// A pool of at most 2 connections with a 250 ms timeout, so a connection kept by any
		// action would make later calls time out. The test checks that no connection is still
		// active after success, after a failed update and after a duplicate create.
		try (HikariDataSource pool = new HikariDataSource()) {
			pool.setJdbcUrl("jdbc:h2:mem:pool;DB_CLOSE_DELAY=-1");
			pool.setMaximumPoolSize(2);
			pool.setConnectionTimeout(250);
			String id = init(TestJpa.manager(pool, "pool")).get(0);
			for (int i = 0; i < 3; i++) {
				assertEquals(3, ((List<?>) run(list, "parent", req(null))).size());
				assertNotNull(run(single, "parent", req(id)));
			}
			fails("Entity is not found", () -> run(update, "parent", req("nope", "name", "x")));
			String note = ((Note) run(create, "note", req(null, "title", "t"))).getId();
			assertThrows(RuntimeException.class, () -> run(create, "note", req(note, "title", "dup")));
			assertEquals(0, pool.getHikariPoolMXBean().getActiveConnections());
		}
	}

	@Test
	void map() throws Exception {
		List<String> ids = init("map");
		AdminRequest r = req(null);
		// Keying by id gives exactly the seeded parent ids.
		r.setMapkey("id");
		assertEquals(Set.copyOf(ids), ((Map<?, ?>) run(map, "parent", r)).keySet());
		run(create, "embed", req(null, "key", Map.of("zone", "z", "seq", 1)));
		r.setMapkey("key");
		// An embedded key is rendered as name:value pairs joined by "~", here "zone:z~seq:1".
		assertEquals(Set.of("zone:z~seq:1"), ((Map<?, ?>) run(map, "embed", r)).keySet());
		// A comma-separated key with spaces is trimmed per field; child 3 gives "name:x~rank:3".
		r.setMapkey("name, rank");
		assertTrue(((Map<?, ?>) run(map, "child", r)).containsKey("name:x~rank:3"));
		// name alone is x for both children 1 and 3, so the map fails with "Duplicate key".
		r.setMapkey("name");
		fails("Duplicate key", () -> run(map, "child", r));
		r.setMapkey(null);
		fails("mapkey is required", () -> run(map, "child", r));
		// A key of only separators and blanks fails with "mapkey is empty", which differs from a
		// null key's "mapkey is required".
		r.setMapkey(" , ");
		fails("mapkey is empty", () -> run(map, "child", r));
	}

	@Test
	void grids() throws Exception {
		// The wildcard loads two grid files, named "children" and "parents".
		init("classpath:grid/ok-*", Map.of("a", TestJpa.manager("grid")));
		assertEquals(Set.of("children", "parents"), h.gridNames());
		Grid.Column c = h.getGrid("parents").getColumns().get(0);
		assertEquals(List.of(GridControlType.textfield, List.of(GridValidationType.required)), List.of(c.getControl(), c.getValidation()));
		assertEquals(GridFilterType.range, h.getGrid("children").getColumns().get(0).getFilter());
		// Each case points the same handler at other resources and expects initialize to fail with
		// the paired message. The wildcard case loads files that together yield a duplicate grid.
		Map.of("bad-name.json", "name is required", "bad-manager.json", "manager is not", "bad-entity.json", "entity is not",
				"bad-field.json", "field is not", "*-parent.json", "Duplicate grid").forEach((f, m) -> {
			h.setGridResourcesLocation("classpath:grid/" + f);
			fails(m, h::initialize);
		});
	}

	@Test
	void writesUnloadedLazyAsNull() throws Exception {
		String id = init("json").get(0);
		// Rank 1 is child 1, under alpha.
		AdminRequest r = where(WhereFilter.AND("rank", EQUAL, "1"));
		// The parent that was not loaded is written as null instead of being fetched.
		assertTrue(h.getDataMapper().writeAsString(run(list, "child", r), DataMapper.Format.JSON).contains("\"parent\":null"));
		// loads ["parent"] fetches the relation, so the parent is written with its name while its
		// own children stay null, and no Hibernate internals appear.
		r.setLoads(List.of("parent"));
		String json = h.getDataMapper().writeAsString(run(list, "child", r), DataMapper.Format.JSON);
		assertTrue(json.contains("\"name\":\"alpha\"") && json.contains("\"children\":null") && !json.contains("hibernate"), json);
		// A proxy from load is initialized inside the transaction and written after it ends. It
		// still gives plain JSON with children null.
		Object proxy = h.getDefaultTrxManagerInfo().transaction(s -> {
			Object o = s.load(Parent.class, id);
			Hibernate.initialize(o);
			return o;
		});
		json = h.getDataMapper().writeAsString(proxy, DataMapper.Format.JSON);
		assertTrue(json.contains("\"children\":null") && !json.contains("hibernate"), json);
	}
}
