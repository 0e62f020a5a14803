/*
 * Runs PageQuery against a JPA store seeded once with three parents and three children. It checks
 * paging with counts, loading of requested associations, ordering, every filter condition, nested
 * OR groups, join aliases and grouped selects. It also checks what EntityHelper.condition returns
 * when called directly. All tests share the static TrxManagerInfo and the seed rows, so the
 * expectations hold only while no test changes data.
 */
package id.meteor.springboot.query;

import static org.junit.jupiter.api.Assertions.*;

import id.meteor.springboot.entity.EntityHelper;
import id.meteor.springboot.fixture.*;
import id.meteor.springboot.info.EntityInfo;
import id.meteor.springboot.info.TrxManagerInfo;
import id.meteor.springboot.object.AdminRequest;
import id.meteor.springboot.object.Page;
import id.meteor.springboot.object.WhereFilter;
import id.meteor.springboot.type.ConditionType;
import id.meteor.springboot.type.LogicalType;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;
import java.util.stream.Collectors;

import org.hibernate.Hibernate;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static id.meteor.springboot.type.ConditionType.*;

class PageQueryTest {
	static TrxManagerInfo info;

	@BeforeAll
	static void init() throws Exception {
		info = new TrxManagerInfo("main", TestJpa.manager("pagequery"));
		info.transaction(true, s -> {
			// Seed: alpha (amount 10, born 2000) with children a1 rank 1 and a2 rank 2; beta (20,
			// 2001) with b1 rank 3; gamma (30, no birth date). The filter expectations below rely
			// on exactly these values.
			Parent a = parent("alpha", 10, LocalDate.of(2000, 1, 1)), b = parent("beta", 20, LocalDate.of(2001, 1, 1));
			s.save(a);
			s.save(b);
			s.save(parent("gamma", 30, null));
			s.save(child("a1", 1, a));
			s.save(child("a2", 2, a));
			return s.save(child("b1", 3, b));
		});
	}

	static Parent parent(String name, int amount, LocalDate born) {
		Parent p = new Parent();
		p.setName(name);
		p.setAmount(BigDecimal.valueOf(amount));
		p.setBorn(born);
		return p;
	}

	static Child child(String name, int rank, Parent parent) {
		Child c = new Child();
		c.setName(name);
		c.setRank(rank);
		c.setParent(parent);
		return c;
	}

	/**
	 * With no filters, List.of gives an empty list, not null.
	 */
	static AdminRequest request(Class<?> type, Page<?> page, WhereFilter... filters) {
		AdminRequest r = new AdminRequest();
		r.setType(type);
		r.setPage(page);
		r.setFilter(List.of(filters));
		return r;
	}

	/**
	 * Shorthand for a filter joined with AND.
	 */
	static WhereFilter f(String field, ConditionType c, String value) {
		return WhereFilter.AND(field, c, value);
	}

	/**
	 * Returns parent names ordered by name, so each expected list is alphabetical.
	 */
	static List<String> parents(WhereFilter... filters) {
		Page<Parent> page = new PageQuery<Parent>(info, request(Parent.class, null, filters), "x")
				.setQuery("from Parent x where 1=1").setDefaultOrder("name").execute();
		return page.getData().stream().map(Parent::getName).collect(Collectors.toList());
	}

	@Test
	void pagesCountsAndOrders() {
		// Ordered by -name the rows are gamma, beta, alpha, so page 2 of size 2 holds only alpha.
		// With count on, records is 3 rows and total is 2, matching ceil(3/2) pages.
		Page<Parent> page = Page.of(2, 2);
		page.setCount(true);
		AdminRequest r = request(Parent.class, page);
		// Loading children makes the collection usable after the query; the later run without
		// loads leaves it uninitialized.
		r.setLoads(List.of("children"));
		PageQuery<Parent> q = new PageQuery<Parent>(info, r, "x").setQuery("from Parent x where 1=1").setDefaultOrder("-name");
		Page<Parent> result = q.execute();
		assertEquals(List.of(3L, 2L, 1), List.of(result.getRecords(), result.getTotal(), result.getData().size()));
		assertEquals("alpha", result.getData().get(0).getName());
		assertEquals(2, result.getData().get(0).getChildren().size());
		// The request's own order overrides the default -name: ascending, page 2 of size 2 is
		// gamma alone.
		r.setOrder(List.of("name"));
		r.setLoads(null);
		Parent gamma = new PageQuery<Parent>(info, r, "x").setQuery("from Parent x where 1=1").setDefaultOrder("-name").execute().getData().get(0);
		assertEquals("gamma", gamma.getName());
		assertFalse(Hibernate.isInitialized(gamma.getChildren()));
		// With all set, every row is returned and index and records stay null.
		page.setAll(true);
		result = new PageQuery<Parent>(info, r, "x").setQuery("from Parent x where 1=1").execute();
		assertEquals(3, result.getData().size());
		assertNull(result.getIndex());
		assertNull(result.getRecords());
		page.setAll(null);
		// A filter that matches nothing gives records 0 and null data, not an empty list.
		r.setFilter(List.of(f("name", EQUAL, "none")));
		result = new PageQuery<Parent>(info, r, "x").setQuery("from Parent x where 1=1").execute();
		assertEquals(0L, result.getRecords());
		assertNull(result.getData());
		r.setFilter(null);
		// Order fields are checked against the entity, so an unknown name fails at execute.
		r.setOrder(List.of("nothing"));
		PageQuery<Parent> unknown = new PageQuery<Parent>(info, r, "x").setQuery("from Parent x where 1=1");
		assertEquals("Unknown field: nothing", assertThrows(IllegalArgumentException.class, unknown::execute).getMessage());
	}

	@Test
	void filtersByEveryCondition() {
		// Filter values arrive as strings and are converted to the field type, a number for amount
		// and a date for born.
		assertEquals(List.of("beta"), parents(f("name", EQUAL, "beta")));
		assertEquals(List.of("alpha", "gamma"), parents(f("name", NOT_EQUAL, "beta")));
		assertEquals(List.of("beta", "gamma"), parents(f("amount", GREATER, "10")));
		assertEquals(List.of("beta", "gamma"), parents(f("amount", GREATER_EQUAL, "20")));
		assertEquals(List.of("alpha"), parents(f("amount", LESS, "20")));
		assertEquals(List.of("alpha", "beta"), parents(f("amount", LESS_EQUAL, "20")));
		assertEquals(List.of("gamma"), parents(f("name", LIKE, "g%")));
		assertEquals(List.of("beta", "gamma"), parents(f("amount", BETWEEN, "15,30")));
		assertEquals(List.of("alpha"), parents(f("born", EQUAL, "01/01/2000")));
		// A null value with EQUAL matches rows where the field is null; with NOT_EQUAL it matches
		// rows where the field is not null.
		assertEquals(List.of("gamma"), parents(f("born", EQUAL, null)));
		assertEquals(List.of("alpha", "beta"), parents(f("born", NOT_EQUAL, null)));
		// The quoted value is bound as a parameter, so it matches no name instead of widening the
		// query.
		assertEquals(List.of(), parents(f("name", EQUAL, "x' or '1'='1")));
		WhereFilter group = new WhereFilter();
		group.setLogical(LogicalType.or);
		group.setFilter(List.of(f("amount", GREATER, "25"), new WhereFilter("name", LIKE, LogicalType.or, "b%")));
		// The group joins with OR and holds its own OR-ed filters: name = alpha, or amount > 25
		// (gamma), or name like b% (beta).
		assertEquals(List.of("alpha", "beta", "gamma"), parents(f("name", EQUAL, "alpha"), group));
		group.setFilter(List.of(f("amount", GREATER, "25")));
		// With only amount > 25 left in the group, the result is alpha or gamma.
		assertEquals(List.of("alpha", "gamma"), parents(f("name", EQUAL, "alpha"), group));
		// A dotted field walks the association. addFieldReplace maps the parent prefix to the join
		// alias p, and ordering by parent.name then -name puts a2 before a1.
		AdminRequest byParent = request(Child.class, null, f("parent.name", EQUAL, "alpha"));
		byParent.setOrder(List.of("parent.name", "-name"));
		PageQuery<Child> children = new PageQuery<Child>(info, byParent, "x")
				.setQuery("from Child x join x.parent p where 1=1").addFieldReplace("parent", Parent.class, "p").setDefaultOrder("name");
		assertEquals(List.of("a2", "a1"), children.execute().getData().stream().map(Child::getName).collect(Collectors.toList()));
		// After execute, getParameters exposes the bound values, here the one name.
		assertEquals(List.of("alpha"), children.getParameters());
		// addReplace rewrites x.children to the alias c. Ranks 2 and 3 pass rank > 1, giving alpha
		// through a2 and beta through b1, and the bound value is converted to the integer 1.
		PageQuery<Parent> joined = new PageQuery<Parent>(info, request(Parent.class, null, f("children.rank", GREATER, "1")), "x")
				.setQuery("from Parent x join x.children c where 1=1").addReplace("x.children", "c").setDefaultOrder("name");
		assertEquals(List.of("alpha", "beta"), joined.execute().getData().stream().map(Parent::getName).collect(Collectors.toList()));
		assertEquals(List.of(1), joined.getParameters());
	}

	@Test
	void groupsAndSelects() {
		// Each grouped row arrives as an item array, which setPopulateSelect turns into the page
		// element: alpha has 2 children and beta 1.
		Page<String> page = new PageQuery<String>(info, request(Child.class, null), "x").setQuery("from Child x where 1=1")
				.addSelect("x.parent.name", "count(x)").setGroup("parent.name").setDefaultOrder("parent.name")
				.setPopulateSelect((items, loads) -> items[0] + "=" + items[1]).execute();
		assertEquals(List.of("alpha=2", "beta=1"), page.getData());
		// Page 2 of size 1 over two groups: records counts the groups (2), total is 2 pages, and
		// the page holds only beta.
		Page<String> counted = Page.of(2, 1);
		counted.setCount(true);
		page = new PageQuery<String>(info, request(Child.class, counted), "x").setQuery("from Child x where 1=1")
				.addSelect("x.parent.name", "count(x)").setGroup("parent.name").setDefaultOrder("parent.name")
				.setPopulateSelect((items, loads) -> items[0] + "=" + items[1]).execute();
		assertEquals(List.of(2L, 2L, List.of("beta=1")), List.of(page.getRecords(), page.getTotal(), page.getData()));
	}

	@Test
	void buildsConditions() {
		EntityInfo parent = info.getEntityInfo(Parent.class);
		// condition takes the next parameter index, the entity info, the qualified path, the
		// condition, the logical and the raw value. It returns the clause and up to two converted
		// values, and BETWEEN with "1,2" uses indexes 3 and 4.
		assertArrayEquals(new Object[] { " or x.amount between ?3 and ?4", new BigDecimal("1"), new BigDecimal("2") },
				EntityHelper.condition(3, parent, "x.amount", BETWEEN, LogicalType.or, "amount", "1,2"));
		// A null logical yields "and", and a null value for NOT_EQUAL binds nothing, so both value
		// slots are null.
		assertArrayEquals(new Object[] { " and x.name is not null", null, null },
				EntityHelper.condition(1, parent, "x.name", NOT_EQUAL, null, "name", null));
		// The path children.rank resolves through the collection to an integer field.
		assertArrayEquals(new Object[] { " and c.rank <= ?2", 4, null },
				EntityHelper.condition(2, parent, "c.rank", LESS_EQUAL, LogicalType.and, "children.rank", "4"));
		// Each of these must be rejected: a null value for an ordering condition, BETWEEN with one
		// bound, a non-number for amount, unknown fields, and a collection compared directly.
		for (String[] bad : new String[][] { { "amount", "GREATER", null }, { "amount", "BETWEEN", "1" }, { "amount", "EQUAL", "abc" },
				{ "nothing", "EQUAL", "1" }, { "nothing", "LIKE", "a%" }, { "children", "EQUAL", "1" } }) {
			assertThrows(IllegalArgumentException.class, () -> EntityHelper.condition(1, parent, "x." + bad[0], ConditionType.valueOf(bad[1]), null, bad[0], bad[2]));
		}
	}
}
