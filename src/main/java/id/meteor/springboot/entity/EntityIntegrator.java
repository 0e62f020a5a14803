/*
 * Hibernate integrator registered through META-INF/services, so every session factory gets one.
 * It appends the listeners of entity/listener, records the factory with its entity and embeddable
 * classes, and keeps the per-thread skip flags those listeners read. The flag set by the
 * soft-delete and reactivation paths is cleared by the post listener of that same action.
 */
package id.meteor.springboot.entity;

import id.meteor.springboot.entity.listener.EntityPostCollectionRecreateEventListener;
import id.meteor.springboot.entity.listener.EntityPostCollectionRemoveEventListener;
import id.meteor.springboot.entity.listener.EntityPostCollectionUpdateEventListener;
import id.meteor.springboot.entity.listener.EntityPostCommitDeleteEventListener;
import id.meteor.springboot.entity.listener.EntityPostCommitInsertEventListener;
import id.meteor.springboot.entity.listener.EntityPostCommitUpdateEventListener;
import id.meteor.springboot.entity.listener.EntityPostDeleteEventListener;
import id.meteor.springboot.entity.listener.EntityPostInsertEventListener;
import id.meteor.springboot.entity.listener.EntityPostLoadEventListener;
import id.meteor.springboot.entity.listener.EntityPostUpdateEventListener;
import id.meteor.springboot.entity.listener.EntityPreCollectionRecreateEventListener;
import id.meteor.springboot.entity.listener.EntityPreCollectionRemoveEventListener;
import id.meteor.springboot.entity.listener.EntityPreCollectionUpdateEventListener;
import id.meteor.springboot.entity.listener.EntityPreDeleteEventListener;
import id.meteor.springboot.entity.listener.EntityPreInsertEventListener;
import id.meteor.springboot.entity.listener.EntityPreLoadEventListener;
import id.meteor.springboot.entity.listener.EntityPreUpdateEventListener;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.persistence.EntityManagerFactory;
import javax.persistence.Id;
import javax.persistence.IdClass;

import org.hibernate.SessionFactory;
import org.hibernate.boot.Metadata;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.event.service.spi.EventListenerRegistry;
import org.hibernate.event.spi.EventType;
import org.hibernate.integrator.spi.Integrator;
import org.hibernate.mapping.Component;
import org.hibernate.mapping.PersistentClass;
import org.hibernate.mapping.Property;
import org.hibernate.mapping.Value;
import org.hibernate.persister.entity.EntityPersister;
import org.hibernate.service.spi.SessionFactoryServiceRegistry;
import org.springframework.orm.hibernate5.HibernateTransactionManager;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.transaction.PlatformTransactionManager;

public class EntityIntegrator implements Integrator {

	/**
	 * Key of a RequestContext attribute, built from the class name plus ".interceptors", so it
	 * cannot clash with the AuditInfo key, which is a bare class name.
	 */
	public static final String INTERCEPTORS_CONTEXT_ATTRIBUTE = EntityIntegrator.class.getName() + ".interceptors";

	/**
	 * Keyed by the SessionFactoryImplementor that Hibernate passes to integrate; of() looks a
	 * factory up here after unwrapping it, and disintegrate removes its entry. A concurrent map
	 * lets lookups run while factories are built or closed.
	 */
	private static final Map<SessionFactory, EntityIntegrator> INTEGRATORS = new ConcurrentHashMap<>();
	/**
	 * An unset value reads as false in isSkipInterceptor. Being thread-local, a flag that is set
	 * and never removed stays on for whatever work that thread runs next.
	 */
	private static final ThreadLocal<Boolean> SKIP_INTERCEPTOR = new ThreadLocal<>();
	private static final ThreadLocal<Boolean> SKIP_LISTENER = new ThreadLocal<>();

	/**
	 * Stays null until integrate runs; that null is how integrate tells whether this instance is
	 * still free to hold a factory's record.
	 */
	private SessionFactory sessionFactory;
	private Set<Class<?>> annotatedClasses;

	@Override
	public void integrate(Metadata metadata, SessionFactoryImplementor sessionFactory, SessionFactoryServiceRegistry serviceRegistry) {
		// The listeners are appended after any already registered for the same event type, so they
		// run after those.
		EventListenerRegistry registry = serviceRegistry.getService(EventListenerRegistry.class);
		registry.appendListeners(EventType.PRE_INSERT, new EntityPreInsertEventListener());
		registry.appendListeners(EventType.PRE_UPDATE, new EntityPreUpdateEventListener());
		registry.appendListeners(EventType.PRE_DELETE, new EntityPreDeleteEventListener());
		registry.appendListeners(EventType.PRE_LOAD, new EntityPreLoadEventListener());
		registry.appendListeners(EventType.POST_INSERT, new EntityPostInsertEventListener());
		registry.appendListeners(EventType.POST_UPDATE, new EntityPostUpdateEventListener());
		registry.appendListeners(EventType.POST_DELETE, new EntityPostDeleteEventListener());
		registry.appendListeners(EventType.POST_LOAD, new EntityPostLoadEventListener());
		registry.appendListeners(EventType.POST_COMMIT_INSERT, new EntityPostCommitInsertEventListener());
		registry.appendListeners(EventType.POST_COMMIT_UPDATE, new EntityPostCommitUpdateEventListener());
		registry.appendListeners(EventType.POST_COMMIT_DELETE, new EntityPostCommitDeleteEventListener());
		registry.appendListeners(EventType.PRE_COLLECTION_RECREATE, new EntityPreCollectionRecreateEventListener());
		registry.appendListeners(EventType.PRE_COLLECTION_UPDATE, new EntityPreCollectionUpdateEventListener());
		registry.appendListeners(EventType.PRE_COLLECTION_REMOVE, new EntityPreCollectionRemoveEventListener());
		registry.appendListeners(EventType.POST_COLLECTION_RECREATE, new EntityPostCollectionRecreateEventListener());
		registry.appendListeners(EventType.POST_COLLECTION_UPDATE, new EntityPostCollectionUpdateEventListener());
		registry.appendListeners(EventType.POST_COLLECTION_REMOVE, new EntityPostCollectionRemoveEventListener());

		// Keeps the order in which classes are met and drops repeats; for example, an embeddable
		// used by two entities is recorded once.
		Set<Class<?>> classes = new LinkedHashSet<>();
		for (PersistentClass persistentClass : metadata.getEntityBindings()) {
			// An entity without a Java class adds nothing itself, but its identifier and
			// properties are still scanned below.
			if (persistentClass.getMappedClass() != null) {
				classes.add(persistentClass.getMappedClass());
			}
			// The identifier of an @IdClass entity is its id class, which is no embeddable.
			if (persistentClass.getIdentifierMapper() == null) {
				// For an embedded id the identifier is a Component, so its embeddable class and
				// any nested ones are added.
				addComponentClasses(classes, persistentClass.getIdentifier());
			}
			// The property closure also covers properties inherited from a super entity, so their
			// embeddables are found too.
			Iterator<?> properties = persistentClass.getPropertyClosureIterator();
			while (properties.hasNext()) {
				addComponentClasses(classes, ((Property) properties.next()).getValue());
			}
		}
		// Element collections of embeddables are reached only through the collection bindings, not
		// through the entity properties.
		for (org.hibernate.mapping.Collection collection : metadata.getCollectionBindings()) {
			addComponentClasses(classes, collection.getElement());
		}

		// One integrator instance may serve several factories, so each factory gets its own record.
		EntityIntegrator integrator = this.sessionFactory == null ? this : new EntityIntegrator();
		// Both fields are set before the put, so the record is complete when of() can first see
		// it.
		integrator.sessionFactory = sessionFactory;
		// Wrapped as unmodifiable, so callers of getAnnotatedClasses cannot change the set.
		integrator.annotatedClasses = Collections.unmodifiableSet(classes);
		INTEGRATORS.put(sessionFactory, integrator);
	}

	/**
	 * Recurses into the properties of each component, so an embeddable Address holding an
	 * embeddable Geo adds both classes. Dynamic (map-backed) components and components without a
	 * class name add nothing.
	 */
	private static void addComponentClasses(Set<Class<?>> classes, Value value) {
		if (value instanceof Component && !((Component) value).isDynamic()
				&& ((Component) value).getComponentClassName() != null) {
			Component component = (Component) value;
			classes.add(component.getComponentClass());
			Iterator<?> properties = component.getPropertyIterator();
			while (properties.hasNext()) {
				addComponentClasses(classes, ((Property) properties.next()).getValue());
			}
		}
	}

	@Override
	public void disintegrate(SessionFactoryImplementor sessionFactory, SessionFactoryServiceRegistry serviceRegistry) {
		// After this, of() throws for a transaction manager backed by this factory.
		INTEGRATORS.remove(sessionFactory);
	}

	/**
	 * The integrator of the session factory behind a JpaTransactionManager or a
	 * HibernateTransactionManager.
	 */
	public static EntityIntegrator of(PlatformTransactionManager transactionManager) {
		EntityManagerFactory factory = null;
		// Any other kind of transaction manager leaves factory null and ends in the exception
		// below.
		if (transactionManager instanceof JpaTransactionManager) {
			factory = ((JpaTransactionManager) transactionManager).getEntityManagerFactory();
		} else if (transactionManager instanceof HibernateTransactionManager) {
			factory = ((HibernateTransactionManager) transactionManager).getSessionFactory();
		}
		// Spring hands out a proxy of the factory; unwrapping to the implementor reaches the
		// factory Hibernate integrated.
		EntityIntegrator integrator = factory != null ? INTEGRATORS.get(factory.unwrap(SessionFactoryImplementor.class)) : null;
		// Also reached when the factory exists but was never integrated, or has since been
		// disintegrated.
		if (integrator == null) {
			throw new IllegalArgumentException("No Hibernate session factory integrated for " + transactionManager);
		}
		return integrator;
	}

	public SessionFactory getSessionFactory() {
		return sessionFactory;
	}

	public Set<Class<?>> getAnnotatedClasses() {
		return annotatedClasses;
	}

	public static void setSkipInterceptor() {
		SKIP_INTERCEPTOR.set(Boolean.TRUE);
	}

	public static boolean isSkipInterceptor() {
		return Boolean.TRUE.equals(SKIP_INTERCEPTOR.get());
	}

	/**
	 * The value is removed rather than set to false, so nothing of it stays on the thread.
	 */
	public static void removeSkipInterceptor() {
		SKIP_INTERCEPTOR.remove();
	}

	public static void setSkipListener() {
		SKIP_LISTENER.set(Boolean.TRUE);
	}

	public static boolean isSkipListener() {
		return Boolean.TRUE.equals(SKIP_LISTENER.get());
	}

	public static void removeSkipListener() {
		SKIP_LISTENER.remove();
	}

	/**
	 * The @Id fields, made accessible, of an entity whose class or a super class has @IdClass;
	 * null for any other class.
	 */
	public static List<Field> getCompositeIds(Class<?> entityClass) {
		// The flag turns true if any class in the hierarchy has @IdClass, not only the entity
		// class itself.
		boolean idClass = false;
		List<Field> fields = new ArrayList<>();
		// Only declared fields are read, walking up to Object, so an entity's own @Id fields come
		// before those of its super classes. For example, B extends A with @IdClass on A, id2 in B
		// and id1 in A gives [id2, id1].
		for (Class<?> type = entityClass; type != null && type != Object.class; type = type.getSuperclass()) {
			idClass = idClass || type.isAnnotationPresent(IdClass.class);
			for (Field field : type.getDeclaredFields()) {
				if (field.isAnnotationPresent(Id.class)) {
					// Fields are made accessible even when the method ends up returning null.
					field.setAccessible(true);
					fields.add(field);
				}
			}
		}
		// With @IdClass but no @Id field the result is an empty list, not null.
		return idClass ? fields : null;
	}

	/**
	 * Writes value into the state Hibernate will use, at the index of the named property; a
	 * property the persister does not map is left alone.
	 */
	public static void updateEntityPersisterState(EntityPersister persister, Object[] state, String propertyName, Object value) {
		// Hibernate writes the row from the state array, not from the entity object, so a listener
		// that changes a value must also put it here; index is null for a property the persister
		// does not map.
		Integer index = persister.getEntityMetamodel().getPropertyIndexOrNull(propertyName);
		// A null state is allowed and leaves nothing to write.
		if (state != null && index != null) {
			state[index] = value;
		}
	}
}
