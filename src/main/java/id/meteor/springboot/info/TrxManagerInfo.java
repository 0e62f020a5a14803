/*
 * Binds one transaction manager to the entity metadata of its Hibernate integrator. The
 * constructor builds an EntityInfo for each annotated class and indexes them by class and by
 * schema-and-table key, then prepares each one. After that, both maps are read-only. Lookups, lazy
 * loading and audit clearing are thin helpers over those maps, and transaction runs a callable in
 * its own session with optional commit or rollback.
 */
package id.meteor.springboot.info;

import id.meteor.springboot.entity.EntityAudit;
import id.meteor.springboot.entity.EntityHelper;
import id.meteor.springboot.entity.EntityIntegrator;
import id.meteor.springboot.entity.EntitySessionCallable;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.springframework.transaction.PlatformTransactionManager;

public class TrxManagerInfo {
	private final String name;
	private final PlatformTransactionManager transactionManager;
	private final EntityIntegrator integrator;
	private final Map<Class<?>, EntityInfo> entityInfos;
	private final Map<String, EntityInfo> entityTables;
	
	public TrxManagerInfo(String name, PlatformTransactionManager transactionManager) throws Exception {
		this.name = name;
		this.transactionManager = transactionManager;
		integrator = EntityIntegrator.of(transactionManager);

		Map<Class<?>, EntityInfo> entityInfos = new HashMap<>();
		Map<String, EntityInfo> entityTables = new HashMap<>();
		Collection<Class<?>> entityClasses = integrator.getAnnotatedClasses();
		for (Class<?> entityClass : entityClasses) {
			EntityInfo entityInfo = new EntityInfo(this, entityClass);
			entityInfos.put(entityClass, entityInfo);
			// The key is schema, underscore, table name; if two classes share a key, only the last
			// one stays indexed.
			entityTables.put(entityInfo.getTableSchema() + "_" + entityInfo.getTableName(), entityInfo);
		}
		this.entityInfos = Collections.unmodifiableMap(entityInfos);
		this.entityTables = Collections.unmodifiableMap(entityTables);
		
		// forward process all information about entity
		for (EntityInfo entityInfo : this.entityInfos.values()) {
			// Preparation is a second pass that runs only after both maps are complete and
			// assigned to the fields.
			entityInfo.prepare();
		}
	}
	
	public String getName() {
		return name;
	}
	
	public PlatformTransactionManager getTransactionManager() {
		return transactionManager;
	}
	
	public EntityIntegrator getIntegrator() {
		return integrator;
	}
	
	public Set<Class<?>> getEntityClasses() {
		return entityInfos.keySet();
	}
	
	public EntityInfo getEntityInfo(Class<?> entityClass) {
		return entityInfos.get(entityClass);
	}
	
	public EntityInfo getEntityInfo(String tableSchema, String tableName) {
		// A null schema is treated as empty, so the key becomes an underscore followed by the
		// table name.
		tableSchema = tableSchema != null ? tableSchema : "";
		return entityTables.get(tableSchema + "_" + tableName);
	}
	
	public <T> TrxManagerInfo loadLazy(Object object, Class<T> entityClass, String... fields) {
		EntityInfo entityInfo = getEntityInfo(entityClass);
		EntityHelper.loadLazy(object, entityInfo, fields);
		return this;
	}
	
	public TrxManagerInfo nullAudit(Object object) {
		// Null and non-audit objects are left unchanged; either way this is returned for chaining.
		if (object != null && EntityAudit.class.isAssignableFrom(object.getClass())) {
			((EntityAudit) object).setCreatedBy(null);
			((EntityAudit) object).setCreatedOn(null);
			((EntityAudit) object).setUpdatedBy(null);
			((EntityAudit) object).setUpdatedOn(null);
		}
		return this;
	}
	
	public <T> T transaction(boolean autoCommit, EntitySessionCallable<T> callable) {
		Transaction transaction = null;
		Session session = null;
		try {
		    session = integrator.getSessionFactory().openSession();
        	transaction = session.beginTransaction();
        	T result = callable.call(session);
        	// Without autoCommit nothing here commits, so the callable must commit itself, for
        	// example with commit(session), or its work is rolled back below.
        	if (autoCommit) commit(transaction);
        	return result;
		} catch (Exception e) {
			// Any failure, including a commit failure rethrown by commit, is rethrown wrapped in a
			// RuntimeException.
			throw new RuntimeException(e);
		} finally {
			// Whatever the outcome, a transaction still active (not committed, failed, or ended by
			// an Error) is rolled back, so that closing the session releases its connection.
			if (transaction != null && transaction.isActive()) rollback(transaction);
			if (session != null && session.isOpen()) {
                session.close();
            }
		}
	}
	
	public <T> T transaction(EntitySessionCallable<T> callable) {
	    return transaction(false, callable);
	}
	
	public static void commit(Session session) {
		commit(session.getTransaction());
	}
	
	public static void commit(Transaction transaction) {
		try {
			transaction.commit();
		} catch (Exception e) {
			// An IllegalStateException from commit is swallowed; every other failure is rethrown
			// wrapped.
			if (!(e instanceof IllegalStateException)) throw new RuntimeException(e);
		}
	}
	
	public static void rollback(Session session) {
	    rollback(session.getTransaction());
	}
	
	public static void rollback(Transaction transaction) {
		// failures on rollback are ignored
		try {
			transaction.rollback();
		} catch (Exception e) {}
	}
}
