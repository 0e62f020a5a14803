/*
 * Metadata of one class listed by the integrator, an entity or an embeddable: admin name, table as
 * Hibernate maps it, id layout and the persistent fields of the class and its mapped super classes
 * in declaration order. prepare() is the second pass that links what needs other EntityInfos.
 */
package id.meteor.springboot.info;

import id.meteor.springboot.annotation.Admin;
import id.meteor.springboot.entity.EntityHelper;
import id.meteor.springboot.type.IdType;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.Embeddable;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.MappedSuperclass;
import javax.persistence.Transient;

import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.persister.entity.AbstractEntityPersister;
import org.hibernate.persister.entity.EntityPersister;

public class EntityInfo {
	private final TrxManagerInfo trxManagerInfo;
	private final Class<?> entityClass;
	private final String adminName;
	private final boolean entity;
	/**
	 * Null for embeddables and when the persister is not an AbstractEntityPersister; tableSchema
	 * is then the empty string.
	 */
	private final String tableName;
	private final String tableSchema;
	private final IdInfo idInfo;
	private final Map<String, FieldInfo> fieldInfos;

	public EntityInfo(TrxManagerInfo trxManagerInfo, Class<?> entityClass) {
		this.trxManagerInfo = trxManagerInfo;
		this.entityClass = entityClass;
		Admin admin = entityClass.getAnnotation(Admin.class);
		adminName = admin != null && admin.enable() ? admin.name() : null;
		entity = entityClass.isAnnotationPresent(Entity.class);

		// The persister's table name is schema.table (catalog.schema.table with a catalog), as
		// Hibernate renders it after naming strategies and default schema.
		String schema = "";
		String table = null;
		if (entity) {
			// Requires the integrator's session factory to be built already, because the persister
			// is looked up from its metamodel.
			SessionFactoryImplementor sessionFactory = trxManagerInfo.getIntegrator().getSessionFactory().unwrap(SessionFactoryImplementor.class);
			EntityPersister persister = sessionFactory.getMetamodel().entityPersister(entityClass);
			if (persister instanceof AbstractEntityPersister) {
				// Only the last two parts are kept: "cat.sch.orders" gives table "orders" and
				// schema "sch" and drops the catalog, while "orders" gives schema "".
				String[] names = ((AbstractEntityPersister) persister).getTableName().split("\\.");
				table = names[names.length - 1];
				schema = names.length > 1 ? names[names.length - 2] : "";
			}
		}
		tableName = table;
		tableSchema = schema;

		// super classes first, each in declaration order
		LinkedList<Class<?>> classes = new LinkedList<>();
		// The walk continues past unannotated super classes but does not keep them. addFirst
		// reverses the climb, so for Order extends Base, a mapped super class, the list is Base,
		// Order.
		for (Class<?> clazz = entityClass; clazz != null && clazz != Object.class; clazz = clazz.getSuperclass()) {
			if (clazz == entityClass || clazz.isAnnotationPresent(MappedSuperclass.class)
					|| clazz.isAnnotationPresent(Entity.class) || clazz.isAnnotationPresent(Embeddable.class)) {
				classes.addFirst(clazz);
			}
		}
		Map<String, FieldInfo> fieldInfos = new LinkedHashMap<>();
		List<String> idFields = new ArrayList<>();
		IdType idType = IdType.none;
		for (Class<?> clazz : classes) {
			for (Field field : clazz.getDeclaredFields()) {
				int modifiers = field.getModifiers();
				// Static, transient-modifier, synthetic and @Transient fields are not persistent
				// and get no FieldInfo.
				if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic()
						|| field.isAnnotationPresent(Transient.class)) {
					continue;
				}
				// A later class that redeclares a name replaces the FieldInfo but keeps the key in
				// its first position, since re-putting a key does not change LinkedHashMap order.
				fieldInfos.put(field.getName(), new FieldInfo(field));
				// Once the type is embedded, later @Id fields do not change it, and the check
				// below leaves it alone.
				if (field.isAnnotationPresent(EmbeddedId.class)) {
					idType = IdType.embedded;
					idFields.add(field.getName());
				} else if (field.isAnnotationPresent(Id.class)) {
					idFields.add(field.getName());
				}
			}
		}
		if (idType != IdType.embedded && !idFields.isEmpty()) {
			// Example: @IdClass or two @Id fields give composite, exactly one @Id gives standard,
			// and no id field leaves none.
			idType = entityClass.isAnnotationPresent(IdClass.class) || idFields.size() > 1 ? IdType.composite : IdType.standard;
		}
		idInfo = new IdInfo(idType, idFields);
		this.fieldInfos = Collections.unmodifiableMap(fieldInfos);
	}

	/**
	 * Links the embedded id's EntityInfo; called once every EntityInfo of the manager exists.
	 */
	public void prepare() {
		if (idInfo.getIdType() == IdType.embedded) {
			// Takes the declared type of the first collected id field and looks up the EntityInfo
			// the manager holds for that class.
			idInfo.setEmbeddedIdInfo(trxManagerInfo.getEntityInfo(getFieldInfo(idInfo.getFields().get(0)).getType()));
		}
	}

	public TrxManagerInfo getTrxManagerInfo() {
		return trxManagerInfo;
	}

	public Class<?> getEntityClass() {
		return entityClass;
	}

	public String getAdminName() {
		return adminName;
	}

	public boolean isEntity() {
		return entity;
	}

	public String getTableName() {
		return tableName;
	}

	public String getTableSchema() {
		return tableSchema;
	}

	public IdInfo getIdInfo() {
		return idInfo;
	}

	public FieldInfo getFieldInfo(String name) {
		return fieldInfos.get(name);
	}

	public Set<String> getFieldInfoNames() {
		// Names come in field order, super classes first; the set cannot be modified.
		return fieldInfos.keySet();
	}

	public void loadLazy(Object object, List<String> loads) {
		EntityHelper.loadLazy(object, this, loads, null);
	}
}
