/*
 * Fills audit fields on inserted entities and, for soft-deletable entities, reuses an earlier
 * soft-deleted row with the same key instead of inserting a new one. Before the insert, a fresh
 * session looks the key up: a live row raises a duplicate-key error; a deleted row is overwritten
 * with the new values, reactivated and committed, and the insert is vetoed; with no row the insert
 * goes ahead with the flag set to not deleted. Flags held by EntityIntegrator and
 * EntityPreInterceptor mute interceptors during the side session and mark the vetoed insert for
 * the post-insert listener.
 */
package id.meteor.springboot.entity.listener;

import id.meteor.springboot.audit.AuditInfo;
import id.meteor.springboot.context.RequestContext;
import id.meteor.springboot.entity.EntityAudit;
import id.meteor.springboot.entity.EntityIntegrator;
import id.meteor.springboot.entity.EntitySoftDelete;
import id.meteor.springboot.entity.interceptor.EntityInterceptor;
import id.meteor.springboot.entity.interceptor.EntityPostInterceptor;
import id.meteor.springboot.entity.interceptor.EntityPreInterceptor;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.sql.SQLIntegrityConstraintViolationException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.hibernate.Session;
import org.hibernate.event.spi.PostInsertEvent;
import org.hibernate.event.spi.PreInsertEvent;
import org.hibernate.event.spi.PreInsertEventListener;
import org.hibernate.query.Query;
import org.springframework.beans.BeanUtils;

public class EntityPreInsertEventListener implements PreInsertEventListener {

    /**
     * Properties left out of the copy from the new entity onto a reused row; the audit fields are
     * set again by audit and the flag explicitly. The list is fixed-size, so each call copies it
     * before adding key names.
     */
    private static final List<String> IGNORED_FIELDS = Arrays.asList(
        "createdBy", "createdOn", "updatedBy", "updatedOn", "isDeleted"
    );

    @Override
    @SuppressWarnings("unchecked")
    public boolean onPreInsert(PreInsertEvent event) {

        // audit
        Object entity = event.getEntity();
        // Runs on the new entity with isDataExist false, so only audit fields that are still null
        // are filled.
        audit(entity, event, false);

        // Pre interceptors run for every entity before the soft-delete lookup.
        interceptorPre(event);

        if (entity instanceof EntitySoftDelete) {
            boolean updated = false;

            // begin
            Session session = event.getSession();
            Serializable id = event.getId();

            Session newSession = null;

            // Mutes interceptors for events fired by the side session; the finally block removes
            // it on every path.
            EntityIntegrator.setSkipInterceptor();

            try {
                newSession = session.getSessionFactory().openSession();

                CriteriaBuilder criteriaBuilder = newSession.getCriteriaBuilder();
                CriteriaQuery criteriaQuery = criteriaBuilder.createQuery(entity.getClass());
                Root root = criteriaQuery.from(entity.getClass());

                List<Field> compositeIds = EntityIntegrator.getCompositeIds(entity.getClass());
                List<Predicate> predicates = new ArrayList<>();

                // Used only in the duplicate message; for composite key fields a and b it ends up
                // as "a,b," with a trailing comma.
                String key = "";

                if (compositeIds != null) {
                    for (Field field : compositeIds) {
                        predicates.add(criteriaBuilder.equal(root.get(field.getName()), field.get(entity)));

                        key += field.getName() + ",";
                    }
                } else {
                    key = event.getPersister().getIdentifierPropertyName();

                    predicates.add(criteriaBuilder.equal(root.get(key), id));
                }

                criteriaQuery.select(root).where(predicates.toArray(new Predicate[0]));

                Query query = newSession.createQuery(criteriaQuery);

                Object dbEntity = query.uniqueResult();

                if (dbEntity != null) {
                    EntitySoftDelete entitySoftDelete = (EntitySoftDelete) dbEntity;

                    // A row flagged FLAG_DELETE_NO is live, so the insert is a real duplicate and
                    // is refused with a message built from the event id and the key names.
                    if (EntitySoftDelete.FLAG_DELETE_NO.equals(entitySoftDelete.getIsDeleted())) {
                        throw new SQLIntegrityConstraintViolationException("Duplicate entry '" + id + "' for key '" + key + "'");
                    }

                    // Key properties are also ignored, so the reused row keeps its stored key.
                    List<String> ignoredFields = new ArrayList<>(IGNORED_FIELDS);

                    if (compositeIds != null) {
                        for (Field compositeId : compositeIds) {
                            ignoredFields.add(compositeId.getName());
                        }
                    } else {
                        ignoredFields.add(event.getPersister().getIdentifierPropertyName());
                    }

                    // Copies every other matching property from the new entity onto the stored
                    // row, so the reused row carries the new values under its old key.
                    BeanUtils.copyProperties(entity, dbEntity, ignoredFields.toArray(new String[0]));

                    entitySoftDelete.setIsDeleted(EntitySoftDelete.FLAG_DELETE_NO);

                    EntityIntegrator.updateEntityPersisterState(event.getPersister(), event.getState(), "isDeleted", EntitySoftDelete.FLAG_DELETE_NO);

                    // audit
                    audit(dbEntity, event, true);

                    // save, in the new session only: the event's session is still flushing
                    newSession.getTransaction().begin();
                    newSession.update(dbEntity);
                    newSession.getTransaction().commit();

                    // Copies the stored row back into the caller's entity, so after the vetoed
                    // insert the application object holds the reused row's values, including fresh
                    // audit fields and the cleared flag.
                    BeanUtils.copyProperties(dbEntity, entity);

                    updated = true;
                }

            } catch (Exception e) {
                // Any failure, including the duplicate check above, is rethrown as an unchecked
                // exception.
                throw new RuntimeException(e);
            } finally {
                EntityIntegrator.removeSkipInterceptor();

                if (newSession != null) {
                    newSession.close();
                }
            }
            // end

            if (updated) {
                // Held only while the post interceptors below run, and removed in the finally
                // block.
                EntityPreInterceptor.setNotContinue();
                
                // postInsert
                try {
                    // Post interceptors are called from here with an event built from the
                    // pre-insert data, because the insert itself is vetoed and never reaches the
                    // database.
                    PostInsertEvent postInsertEvent = new PostInsertEvent(entity, id, event.getState(), event.getPersister(), event.getSession());

                    interceptorPost(postInsertEvent);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                } finally {
                    EntityPreInterceptor.removeNotContinue();
                }

                // Returning true vetoes the INSERT because the row was already updated; the skip
                // flag makes the post-insert listener of this vetoed insert skip its interceptors,
                // and that listener clears it again.
                EntityIntegrator.setSkipListener();

                return true;
            } else {
                ((EntitySoftDelete) entity).setIsDeleted(EntitySoftDelete.FLAG_DELETE_NO);

                // With no stored row the insert proceeds; the flag is forced to FLAG_DELETE_NO in
                // both the object and the event state, so the inserted row gets that value.
                EntityIntegrator.updateEntityPersisterState(event.getPersister(), event.getState(), "isDeleted", EntitySoftDelete.FLAG_DELETE_NO);
            }
            return false;
        }

        return false;
    }

    /**
     * Stamps the auditor and the current time onto an EntityAudit entity and mirrors each value
     * into the event's state. With isDataExist false only null fields are filled; with true all
     * four are overwritten, so a reused row gets fresh created and updated values. A null entity
     * falls back to the event's entity, and a missing AuditInfo or auditor becomes the empty
     * string.
     */
    private void audit(Object entity, PreInsertEvent event, boolean isDataExist) {
        entity = entity != null ? entity : event.getEntity();

        if (entity instanceof EntityAudit) {
            EntityAudit entityAudit = (EntityAudit) entity;

            AuditInfo auditInfo = (AuditInfo) RequestContext.currentContext().getAttribute(AuditInfo.CONTEXT_ATTRIBUTE);

            String auditor = auditInfo != null ? auditInfo.getAuditor() : null;

            auditor = auditor == null ? "" : auditor;

            if (entityAudit.getCreatedBy() == null || isDataExist) {
                entityAudit.setCreatedBy(auditor);

                EntityIntegrator.updateEntityPersisterState(event.getPersister(), event.getState(), "createdBy", auditor);
            }

            if (entityAudit.getUpdatedBy() == null || isDataExist) {
                entityAudit.setUpdatedBy(auditor);

                EntityIntegrator.updateEntityPersisterState(event.getPersister(), event.getState(), "updatedBy", auditor);
            }

            // One Date for both fields, so createdOn and updatedOn are equal whenever both are set
            // in the same call.
            Date now = new Date();

            if (entityAudit.getCreatedOn() == null || isDataExist) {
                entityAudit.setCreatedOn(now);

                EntityIntegrator.updateEntityPersisterState(event.getPersister(), event.getState(), "createdOn", now);
            }

            if (entityAudit.getUpdatedOn() == null || isDataExist) {
                entityAudit.setUpdatedOn(now);

                EntityIntegrator.updateEntityPersisterState(event.getPersister(), event.getState(), "updatedOn", now);
            }
        }
    }

    /**
     * Calls onPreInsert on each EntityPreInterceptor in the request context's list, in list order,
     * unless the skip-interceptor flag is set or no list is stored.
     */
    private void interceptorPre(PreInsertEvent event) {

        if (EntityIntegrator.isSkipInterceptor()) {
            return;
        }

        RequestContext context = RequestContext.currentContext();
        List<EntityInterceptor> interceptors = (List<EntityInterceptor>) context.getAttribute(EntityIntegrator.INTERCEPTORS_CONTEXT_ATTRIBUTE);

        if (interceptors != null) {
            for (EntityInterceptor interceptor : interceptors) {
                if (interceptor instanceof EntityPreInterceptor) {
                    ((EntityPreInterceptor) interceptor).onPreInsert(event);
                }
            }
        }
    }

    /**
     * Unlike the other interceptor helpers, this one does not check the skip-interceptor flag.
     */
    private void interceptorPost(PostInsertEvent event) {
        RequestContext context = RequestContext.currentContext();
        List<EntityInterceptor> interceptors = (List<EntityInterceptor>) context.getAttribute(EntityIntegrator.INTERCEPTORS_CONTEXT_ATTRIBUTE);

        if (interceptors != null) {
            for (EntityInterceptor interceptor : interceptors) {
                if (interceptor instanceof EntityPostInterceptor) {
                    ((EntityPostInterceptor) interceptor).onPostInsert(event);
                }
            }
        }
    }
}
