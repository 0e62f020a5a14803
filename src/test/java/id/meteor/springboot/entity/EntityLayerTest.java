/*
 * Tests the entity layer over one JPA database: auditing, soft delete and reactivation,
 * interceptor callbacks, transaction commit and rollback, id generation and composite ids.
 * Behavior is switched through RequestContext attributes holding the audit user and the
 * interceptor list, and clean resets both after each test along with the recorded calls. The
 * helpers run each operation in its own committed transaction, so the assertions read what was
 * stored rather than session state.
 */
package id.meteor.springboot.entity;

import static org.junit.jupiter.api.Assertions.*;

import id.meteor.springboot.audit.AuditInfo;
import id.meteor.springboot.context.RequestContext;
import id.meteor.springboot.entity.interceptor.*;
import id.meteor.springboot.fixture.*;
import id.meteor.springboot.info.TrxManagerInfo;

import java.io.Serializable;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class EntityLayerTest {
	static TrxManagerInfo info;
	/**
	 * Names of the interceptor methods called, each with its recorder's prefix, in call order.
	 */
	static final List<String> calls = Collections.synchronizedList(new ArrayList<>());

	@BeforeAll
	static void setUp() throws Exception {
		EntityTrxManager manager = new EntityTrxManager();
		// No default name is set; with "main" as the only manager, getDefaultTrxManagerInfo
		// returns it.
		manager.setTransactionManagers(Map.of("main", TestJpa.manager("entitylayer")));
		manager.afterPropertiesSet();
		info = manager.getDefaultTrxManagerInfo();
	}

	@AfterEach
	void clean() {
		context(AuditInfo.CONTEXT_ATTRIBUTE, null);
		context(EntityIntegrator.INTERCEPTORS_CONTEXT_ATTRIBUTE, null);
		calls.clear();
	}

	static void context(String name, Object value) {
		RequestContext.currentContext().setAttribute(name, value);
	}

	/**
	 * true makes the transaction commit when the callable returns.
	 */
	static <T> T tx(EntitySessionCallable<T> callable) {
		return info.transaction(true, callable);
	}

	static <T> T get(Class<T> type, Serializable id) {
		return tx(s -> s.get(type, id));
	}

	static Serializable save(Object entity) {
		return tx(s -> s.save(entity));
	}

	/**
	 * Loads and deletes in the same transaction, so the delete applies to a managed instance.
	 */
	static void delete(Class<?> type, Serializable id) {
		tx(s -> {
			s.delete(s.get(type, id));
			return null;
		});
	}

	static Note note(String id, String title) {
		Note note = new Note();
		note.setId(id);
		note.setTitle(title);
		return note;
	}

	static Pair pair(String code, int part) {
		Pair pair = new Pair();
		pair.setCode(code);
		pair.setPart(part);
		pair.setLabel(code + part);
		return pair;
	}

	/**
	 * Builds a dynamic proxy implementing every given interface, so each call on any of them
	 * appends prefix plus method name to calls.
	 */
	static Object recorder(String prefix, Class<?>... types) {
		return Proxy.newProxyInstance(EntityLayerTest.class.getClassLoader(), types, (p, m, a) -> calls.add(prefix + m.getName()));
	}

	@Test
	void auditFillsAuditorAndDates() throws Exception {
		// With the audit user alice, a new note gets alice as creator and updater, and both dates
		// are set.
		context(AuditInfo.CONTEXT_ATTRIBUTE, new AuditInfo("alice"));
		Serializable id = save(note(null, "a"));
		Note saved = get(Note.class, id);
		assertEquals("alice", saved.getCreatedBy());
		assertEquals("alice", saved.getUpdatedBy());
		assertNotNull(saved.getCreatedOn());
		assertNotNull(saved.getUpdatedOn());
		// The 5 ms pause makes the update's updatedOn strictly later than the first.
		Thread.sleep(5);
		context(AuditInfo.CONTEXT_ATTRIBUTE, new AuditInfo("bob"));
		tx(s -> {
			s.get(Note.class, id).setTitle("b");
			return null;
		});
		Note updated = get(Note.class, id);
		// An update by bob changes only updatedBy and updatedOn; creator and creation time stay
		// the same.
		assertEquals("alice", updated.getCreatedBy());
		assertEquals("bob", updated.getUpdatedBy());
		assertEquals(saved.getCreatedOn().getTime(), updated.getCreatedOn().getTime());
		assertTrue(updated.getUpdatedOn().after(saved.getUpdatedOn()));
		context(AuditInfo.CONTEXT_ATTRIBUTE, null);
		// Without AuditInfo, createdBy is stored as an empty string rather than null.
		assertEquals("", get(Note.class, save(note(null, "c"))).getCreatedBy());
	}

	@Test
	void softDeleteKeepsRowAndLaterWorkStillRuns() {
		// Note is soft-deleted, so its row remains flagged; Parent is deleted for real. An update
		// in a later transaction still goes through.
		Serializable deleted = save(note(null, "x"));
		Serializable other = save(note(null, "y"));
		Parent parent = new Parent();
		parent.setName("p");
		Serializable plain = save(parent);
		delete(Note.class, deleted);
		assertEquals(EntitySoftDelete.FLAG_DELETE_YES, get(Note.class, deleted).getIsDeleted());
		tx(s -> {
			s.get(Note.class, other).setTitle("y2");
			return null;
		});
		delete(Parent.class, plain);
		assertEquals("y2", get(Note.class, other).getTitle());
		assertNull(get(Parent.class, plain));
	}

	@Test
	void softDeletesAndReactivationInOneFlushAffectOnlyTheirOwnRow() {
		Serializable a = save(note(null, "a")), b = save(note(null, "b")), c = save(note(null, "c"));
		// Two deletes in one flush each fire onPostDelete and flag only their own row.
		context(EntityIntegrator.INTERCEPTORS_CONTEXT_ATTRIBUTE, List.of(recorder("", EntityPostInterceptor.class)));
		tx(s -> {
			s.delete(s.get(Note.class, a));
			s.delete(s.get(Note.class, b));
			return null;
		});
		assertEquals(List.of(true, true), List.of(get(Note.class, a).getIsDeleted(), get(Note.class, b).getIsDeleted()));
		assertEquals(2, calls.stream().filter("onPostDelete"::equals).count());
		tx(s -> {
			// Saving a new Note under a's id reactivates the deleted row with the new title, while
			// c's change in the same flush is kept.
			s.save(note((String) a, "back"));
			s.get(Note.class, c).setTitle("changed");
			return null;
		});
		assertEquals(List.of("back", false), List.of(get(Note.class, a).getTitle(), get(Note.class, a).getIsDeleted()));
		assertEquals("changed", get(Note.class, c).getTitle());
	}

	@Test
	void insertReactivatesSoftDeletedRowAndRejectsActiveOne() {
		context(AuditInfo.CONTEXT_ATTRIBUTE, new AuditInfo("alice"));
		// r1 is created by alice, deleted, and then saved again by carol within a transaction that
		// flushes. A query on another row still works, and the reactivated row takes carol as both
		// creator and updater.
		save(note("r1", "old"));
		delete(Note.class, "r1");
		context(AuditInfo.CONTEXT_ATTRIBUTE, new AuditInfo("carol"));
		Serializable other = save(note(null, "other"));
		assertEquals("other", tx(s -> {
			s.save(note("r1", "new"));
			s.flush();
			return s.createQuery("select n.title from Note n where n.id = ?1", String.class).setParameter(1, other).uniqueResult();
		}));
		Note note = get(Note.class, "r1");
		assertEquals("new", note.getTitle());
		assertEquals(EntitySoftDelete.FLAG_DELETE_NO, note.getIsDeleted());
		assertEquals("carol", note.getCreatedBy());
		assertEquals("carol", note.getUpdatedBy());
		// Saving r1 again while it is active fails. The loop walks the causes to find the
		// database's "Duplicate entry" message, and the stored row keeps its title.
		Throwable error = assertThrows(RuntimeException.class, () -> save(note("r1", "dup")));
		while (error.getCause() != null && !(error.getMessage() + "").contains("Duplicate entry")) {
			error = error.getCause();
		}
		assertTrue(error.getMessage().contains("Duplicate entry 'r1'"), error.getMessage());
		assertEquals("new", get(Note.class, "r1").getTitle());
	}

	@Test
	void interceptorsAreCalled() {
		// One recorder listens for entity and collection pre/post events, and one prefixed
		// "commit." listens for post-commit events.
		context(EntityIntegrator.INTERCEPTORS_CONTEXT_ATTRIBUTE, List.of(
			recorder("", EntityPreInterceptor.class, EntityPostInterceptor.class, EntityPreCollectionInterceptor.class, EntityPostCollectionInterceptor.class),
			recorder("commit.", EntityPostCommitInterceptor.class)));
		Parent parent = new Parent();
		parent.setName("p");
		// An empty children list is set so the next transaction can add to it.
		parent.setChildren(new ArrayList<>());
		Serializable id = save(parent);
		tx(s -> {
			Parent loaded = s.get(Parent.class, id);
			loaded.setName("q");
			Child child = new Child();
			child.setParent(loaded);
			s.save(child);
			loaded.getChildren().add(child);
			return null;
		});
		tx(s -> {
			Parent loaded = s.get(Parent.class, id);
			loaded.getChildren().forEach(s::delete);
			s.delete(loaded);
			return null;
		});
		// Only presence is checked, not order or count.
		List.of("onPreInsert", "onPostInsert", "onPreUpdate", "onPostUpdate", "onPreDelete", "onPostDelete", "onPreLoad", "onPostLoad",
			"onPreRecreateCollection", "onPostRecreateCollection", "onPreUpdateCollection", "onPostUpdateCollection",
			"onPreRemoveCollection", "onPostRemoveCollection", "commit.onPostInsert", "commit.onPostUpdate", "commit.onPostDelete")
			.forEach(name -> assertTrue(calls.contains(name), name + " in " + calls));
	}

	@Test
	void transactionCommitsRollsBackOrLeavesCommitToCallable() {
		Hidden committed = new Hidden();
		Serializable id = info.transaction(true, s -> s.save(committed));
		assertNotNull(get(Hidden.class, id));
		Hidden failed = new Hidden();
		// An exception in the callable is rethrown wrapped with the original as its cause, and the
		// save is rolled back even though it was flushed.
		RuntimeException error = assertThrows(RuntimeException.class, () -> info.transaction(true, s -> {
			s.save(failed);
			s.flush();
			throw new IllegalStateException("boom");
		}));
		assertEquals("boom", error.getCause().getMessage());
		assertNull(get(Hidden.class, failed.getId()));
		Hidden uncommitted = new Hidden();
		// With false, committing is left to the callable: without TrxManagerInfo.commit nothing is
		// stored, and with it the row is.
		info.transaction(false, s -> s.save(uncommitted));
		assertNull(get(Hidden.class, uncommitted.getId()));
		Hidden selfCommitted = new Hidden();
		info.transaction(false, s -> {
			s.save(selfCommitted);
			TrxManagerInfo.commit(s);
			return null;
		});
		assertNotNull(get(Hidden.class, selfCommitted.getId()));
		Note note = get(Note.class, save(note(null, "n")));
		// nullAudit clears all four audit fields on the given object.
		info.nullAudit(note);
		assertNull(note.getCreatedBy());
		assertNull(note.getCreatedOn());
		assertNull(note.getUpdatedBy());
		assertNull(note.getUpdatedOn());
	}

	@Test
	void idGeneratorsFillMissingIdsAndKeepGivenOnes() {
		// Both null and the string "null" count as missing. Parent ids match an optional dotted
		// prefix, 17 digits, a dot and more digits; Hidden ids are 20 digits.
		for (String missing : new String[] { null, "null" }) {
			Parent parent = new Parent();
			parent.setName("g");
			parent.setId(missing);
			assertTrue(((String) save(parent)).matches("(.+\\.)?\\d{17}\\.\\d+"));
			Hidden hidden = new Hidden();
			hidden.setId(missing);
			assertTrue(((String) save(hidden)).matches("\\d{20}"));
		}
		Parent parent = new Parent();
		parent.setName("g");
		parent.setId("given");
		// A given id is kept as is for both types.
		assertEquals("given", save(parent));
		Hidden hidden = new Hidden();
		hidden.setId("given");
		assertEquals("given", save(hidden));
	}

	@Test
	void compositeIdSoftDeleteAndSkipFlags() {
		// Pair has two composite id fields, while Note has none and gets null rather than an empty
		// list.
		assertEquals(2, EntityIntegrator.getCompositeIds(Pair.class).size());
		assertNull(EntityIntegrator.getCompositeIds(Note.class));
		// The embedded key class EmbedKey is among the entity classes, but PairId is not.
		assertTrue(info.getEntityClasses().containsAll(List.of(Pair.class, Embed.class, EmbedKey.class)));
		assertFalse(info.getEntityClasses().contains(PairId.class));
		save(pair("a", 1));
		save(pair("a", 2));
		context(EntityIntegrator.INTERCEPTORS_CONTEXT_ATTRIBUTE, List.of(recorder("", EntityPreInterceptor.class, EntityPostInterceptor.class)));
		// Deleting one composite-id Pair fires exactly one pre-delete and one post-delete (load
		// callbacks filtered out) and flags only that row.
		delete(Pair.class, new PairId("a", 1));
		assertEquals(List.of("onPreDelete", "onPostDelete"), calls.stream().filter(c -> !c.contains("Load")).toList());
		assertEquals(EntitySoftDelete.FLAG_DELETE_YES, get(Pair.class, new PairId("a", 1)).getIsDeleted());
		assertEquals(EntitySoftDelete.FLAG_DELETE_NO, get(Pair.class, new PairId("a", 2)).getIsDeleted());
		Pair again = pair("a", 1);
		again.setLabel("back");
		// Saving the same composite id again reactivates the row with the new label.
		save(again);
		Pair back = get(Pair.class, new PairId("a", 1));
		assertEquals("back", back.getLabel());
		assertEquals(EntitySoftDelete.FLAG_DELETE_NO, back.getIsDeleted());
		// The skip-listener flag is not left set once the operations are done.
		assertFalse(EntityIntegrator.isSkipListener());
	}
}
