/*
 * Builds one TrxManagerInfo over a test JPA manager and checks the metadata it derives for each
 * entity class: table, admin name, id kind and id fields, field order, column limits, formats and
 * lazy flags. It then checks how each field's converter turns request strings into typed values,
 * including under concurrent use. Finally it checks how loadLazy initialises named lazy
 * associations inside a transaction, so they can be read after the session closes. The static info
 * is created once and shared by every test in the class.
 */
package id.meteor.springboot.info;

import static org.junit.jupiter.api.Assertions.*;

import id.meteor.springboot.admin.converter.*;
import id.meteor.springboot.fixture.*;
import id.meteor.springboot.type.IdType;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.hibernate.Hibernate;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class EntityInfoTest {
	/**
	 * Created once in init and reused by every test, so entity metadata is gathered a single time.
	 */
	static TrxManagerInfo info;

	@BeforeAll
	static void init() throws Exception {
		info = new TrxManagerInfo("main", TestJpa.manager("entityinfo"));
	}

	@Test
	void describesEntities() {
		assertTrue(info.getEntityClasses().containsAll(List.of(Parent.class, Child.class, Pair.class, Embed.class, EmbedKey.class)));
		EntityInfo parent = info.getEntityInfo(Parent.class);
		// Parent declares no schema, which the metadata reports as an empty string; looking up by
		// null schema plus table name returns the same instance.
		assertEquals("", parent.getTableSchema());
		assertEquals("Parent", parent.getTableName());
		assertSame(parent, info.getEntityInfo(null, "Parent"));
		assertEquals("parent", parent.getAdminName());
		// Hidden yields a null admin name, unlike Parent.
		assertNull(info.getEntityInfo(Hidden.class).getAdminName());
		assertEquals(IdType.standard, parent.getIdInfo().getIdType());
		assertEquals(List.of("id"), parent.getIdInfo().getFields());
		// The names come back in the fixed order id, name, amount, born, children; copying them
		// into a list makes the comparison order-sensitive.
		assertEquals(List.of("id", "name", "amount", "born", "children"), new ArrayList<>(parent.getFieldInfoNames()));
		FieldInfo name = parent.getFieldInfo("name"), amount = parent.getFieldInfo("amount"), born = parent.getFieldInfo("born");
		// name carries length 50 and is not nullable, amount carries precision 10 and scale 2, and
		// the date field born has no length at all.
		assertEquals(List.of(50, false), List.of(name.getLength(), name.getNullable()));
		assertEquals(List.of(10, 2), List.of(amount.getPrecision(), amount.getScale()));
		assertNull(born.getLength());
		assertEquals("dd/MM/yyyy", born.getFormat());
		// A collection association reports a lazy collection and a to-one association a lazy
		// object, while a plain column is neither.
		assertTrue(parent.getFieldInfo("children").isLazyCollection());
		assertTrue(info.getEntityInfo(Child.class).getFieldInfo("parent").isLazyObject());
		assertFalse(info.getEntityInfo(Child.class).getFieldInfo("name").isLazyObject());
		EntityInfo pair = info.getEntityInfo(Pair.class);
		// Pair has two id fields, so its id is composite, with fields code then part. Embed
		// instead uses an embedded id whose single field key points at the EmbedKey metadata. That
		// is the same object the class lookup returns, and it is flagged as not an entity.
		assertEquals(IdType.composite, pair.getIdInfo().getIdType());
		assertEquals(List.of("code", "part"), pair.getIdInfo().getFields());
		EntityInfo embed = info.getEntityInfo(Embed.class), key = embed.getIdInfo().getEmbeddedIdInfo();
		assertEquals(IdType.embedded, embed.getIdInfo().getIdType());
		assertEquals(List.of("key"), embed.getIdInfo().getFields());
		assertSame(info.getEntityInfo(EmbedKey.class), key);
		assertFalse(key.isEntity());
		assertTrue(embed.isEntity());
		assertEquals(List.of("zone", "seq"), new ArrayList<>(key.getFieldInfoNames()));
	}

	@Test
	void convertsRequestStrings() throws Exception {
		EntityInfo parent = info.getEntityInfo(Parent.class), child = info.getEntityInfo(Child.class);
		// The field's dd/MM/yyyy format reads the first number as the day and the second as the
		// month, so the text gives day 1 of month 2.
		assertEquals(LocalDate.of(2000, 2, 1), parent.getFieldInfo("born").convert("01/02/2000"));
		// Surrounding spaces are trimmed before parsing, so " 1.50 " keeps its scale of 2, while a
		// blank string yields null for BigDecimal.
		assertEquals(new BigDecimal("1.50"), parent.getFieldInfo("amount").convert(" 1.50 "));
		assertNull(parent.getFieldInfo("amount").convert(" "));
		// Child's id converts to a Long and rank to an int. An empty string gives 0 for rank but
		// null for isDeleted on Pair.
		assertEquals(5L, child.getFieldInfo("id").convert("5"));
		assertEquals(7, child.getFieldInfo("rank").convert("7"));
		assertEquals(0, child.getFieldInfo("rank").convert(""));
		assertNull(info.getEntityInfo(Pair.class).getFieldInfo("isDeleted").convert(""));
		// createdOn on Note accepts text in the yyyy-MM-dd HH:mm:ss.SSS shape.
		assertNotNull(info.getEntityInfo(Note.class).getFieldInfo("createdOn").convert("2020-01-02 03:04:05.006"));
		TypeConverter dates = TypeConverter.of(Date.class);
		List<String> texts = List.of("2020-01-02 03:04:05.006", "1999-12-31 23:59:58.999");
		// Four threads each compare 2000 conversions by one shared converter against their own
		// SimpleDateFormat, alternating two inputs. Because SimpleDateFormat is not thread-safe,
		// any shared unguarded formatter state would show up here as a mismatch.
		ExecutorService pool = Executors.newFixedThreadPool(4);
		// nCopies holds the same Callable four times, but each call creates its own formatter, so
		// only the dates converter is shared between threads.
		for (Future<Boolean> same : pool.invokeAll(Collections.<Callable<Boolean>>nCopies(4, () -> {
			SimpleDateFormat own = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
			for (int i = 0; i < 2000; i++) {
				String text = texts.get(i % 2);
				if (!own.parse(text).equals(dates.convert(text))) return false;
			}
			return true;
		}))) {
			assertTrue(same.get());
		}
		pool.shutdown();
		// Association fields get entity or collection converters, and other types get a converter
		// per type. Primitive double and boxed Double map to different converter classes, and
		// primitive char maps to null, so a caller must handle a missing converter.
		assertInstanceOf(EntityConverter.class, child.getFieldInfo("parent").getConverter());
		assertInstanceOf(CollectionConverter.class, parent.getFieldInfo("children").getConverter());
		assertInstanceOf(StringConverter.class, parent.getFieldInfo("name").getConverter());
		assertInstanceOf(BoolConverter.class, TypeConverter.of(boolean.class));
		assertInstanceOf(BooleanConverter.class, TypeConverter.of(Boolean.class));
		assertInstanceOf(DoubleConverter.class, TypeConverter.of(double.class));
		assertInstanceOf(NumberConverter.class, TypeConverter.of(Double.class));
		assertInstanceOf(LongConverter.class, TypeConverter.of(long.class));
		assertInstanceOf(FloatConverter.class, TypeConverter.of(float.class));
		assertInstanceOf(CharacterConverter.class, TypeConverter.of(Character.class));
		assertInstanceOf(LocalTimeConverter.class, TypeConverter.of(java.time.LocalTime.class));
		assertInstanceOf(LocalDateTimeConverter.class, TypeConverter.of(java.time.LocalDateTime.class));
		assertInstanceOf(DateConverter.class, TypeConverter.of(java.sql.Timestamp.class));
		assertNull(TypeConverter.of(char.class));
	}

	@Test
	void loadsNamedLazyFields() {
		// Returns the Parent id read after save, a String, and the Child id returned by save, a
		// Long. Both are needed later because entities are detached once each transaction ends.
		Object[] ids = info.transaction(true, s -> {
			Parent p = new Parent();
			p.setName("p");
			s.save(p);
			Child c = new Child();
			c.setName("c");
			c.setParent(p);
			return new Object[] { p.getId(), s.save(c) };
		});
		Parent loaded = info.transaction(s -> {
			Parent p = s.get(Parent.class, (String) ids[0]);
			// Only "children" names a lazy association of Parent; "parent" is passed as well and
			// the call still completes.
			info.loadLazy(p, Parent.class, "children", "parent");
			return p;
		});
		assertEquals("c", loaded.getChildren().get(0).getName());
		Child c = info.transaction(s -> {
			Child one = s.get(Child.class, (Long) ids[1]);
			// name is not an association, so loading it leaves the Child's parent proxy
			// uninitialised, as checked after the transaction closes.
			info.loadLazy(one, Child.class, "name");
			return one;
		});
		Child d = info.transaction(s -> {
			Child one = s.get(Child.class, (Long) ids[1]);
			// A dotted path walks through each element of the list: it initialises parent, then
			// that parent's children collection.
			info.loadLazy(List.of(one), Child.class, "parent.children");
			return one;
		});
		assertFalse(Hibernate.isInitialized(c.getParent()));
		assertEquals("p", d.getParent().getName());
		assertTrue(Hibernate.isInitialized(d.getParent().getChildren()));
	}
}
