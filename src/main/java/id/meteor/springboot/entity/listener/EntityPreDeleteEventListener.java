/*
 * Turns deletes of soft-deletable entities into a flag update and lets all other deletes run as
 * usual. For a soft-deletable entity, the row is re-read by key in a separate session, its deleted
 * flag is set and committed there, post interceptors are called from here, and the original delete
 * is vetoed. Flags held by EntityIntegrator and EntityPreInterceptor coordinate with the other
 * listeners: the skip-interceptor flag mutes interceptors while the side session works, and the
 * skip-listener flag marks the vetoed delete for the matching post listener.
 */
package id.meteor.springboot.entity.listener;

import id.meteor.springboot.context.RequestContext;
import id.meteor.springboot.entity.EntityIntegrator;
import id.meteor.springboot.entity.EntitySoftDelete;
import id.meteor.springboot.entity.interceptor.EntityInterceptor;
import id.meteor.springboot.entity.interceptor.EntityPostInterceptor;
import id.meteor.springboot.entity.interceptor.EntityPreInterceptor;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.hibernate.Session;
import org.hibernate.event.spi.PostDeleteEvent;
import org.hibernate.event.spi.PreDeleteEvent;
import org.hibernate.event.spi.PreDeleteEventListener;
import org.hibernate.query.Query;

public class EntityPreDeleteEventListener implements PreDeleteEventListener {

    @Override
    @SuppressWarnings("unchecked")
    public boolean onPreDelete(PreDeleteEvent event) {

        // A skip flag set by a soft-delete or reactivation whose post listener has not run yet
        // vetoes the delete without running interceptors or the soft-delete logic.
        if (EntityIntegrator.isSkipListener()) {
            return true;
        }

        // Pre interceptors run for every entity, soft-deletable or not, before the veto decision
        // is made.
        interceptorPre(event);

        Object entity = event.getEntity();

        if (entity instanceof EntitySoftDelete) {
            // begin
            Session session = event.getSession();
            Serializable id = event.getId();

            Session newSession = null;
            boolean isDeleted = false;

            // Set before the side session opens so that interceptors fired by its query and update
            // are skipped; the finally block removes it even when the lookup throws.
            EntityIntegrator.setSkipInterceptor();

            try {
                // The row is read and updated in a fresh session with its own transaction, apart
                // from the event's session.
                newSession = session.getSessionFactory().openSession();

                CriteriaBuilder criteriaBuilder = newSession.getCriteriaBuilder();
                CriteriaQuery criteriaQuery = criteriaBuilder.createQuery(entity.getClass());
                Root root = criteriaQuery.from(entity.getClass());

                List<Field> compositeIds = EntityIntegrator.getCompositeIds(entity.getClass());
                List<Predicate> predicates = new ArrayList<>();

                // Composite keys match on each key field's current value, read by reflection from
                // the entity; otherwise the persister's identifier property must equal the event
                // id.
                if (compositeIds != null) {
                    for (Field field : compositeIds) {
                        predicates.add(criteriaBuilder.equal(root.get(field.getName()), field.get(entity)));
                    }
                } else {
                    predicates.add(criteriaBuilder.equal(root.get(event.getPersister().getIdentifierPropertyName()), id));
                }

                criteriaQuery.select(root).where(predicates.toArray(new Predicate[0]));

                Query query = newSession.createQuery(criteriaQuery);

                // Yields null when no row matches the key.
                Object dbEntity = query.uniqueResult();
                
                if(dbEntity != null){
                    EntitySoftDelete dbSoftDelete = (EntitySoftDelete) dbEntity;
                    isDeleted = EntitySoftDelete.FLAG_DELETE_YES.equals(dbSoftDelete.getIsDeleted());

                    if (isDeleted == false) {
                        dbSoftDelete.setIsDeleted(EntitySoftDelete.FLAG_DELETE_YES);

                        // The same flag value is also placed under the property name isDeleted in
                        // the event's deleted state.
                        EntityIntegrator.updateEntityPersisterState(
                            event.getPersister(), event.getDeletedState(), "isDeleted", EntitySoftDelete.FLAG_DELETE_YES);

                        newSession.getTransaction().begin();
                        newSession.update(dbEntity);
                        newSession.getTransaction().commit();
                    }
                }else{
                    // A missing row counts as already deleted, so nothing is updated and no post
                    // interceptors run, but the delete is still vetoed below.
                    isDeleted = true;
                }

            } catch (Exception e) {
                // Any failure in the lookup or update, including reflective access to key fields,
                // is rethrown wrapped in an ExceptionInInitializerError.
                throw new ExceptionInInitializerError(e);
            } finally {
                EntityIntegrator.removeSkipInterceptor();

                if (newSession != null) {
                    newSession.close();
                }
            }
            // end

            if (isDeleted == false) {
                // Held only while the post interceptors below run, and removed in the finally
                // block.
                EntityPreInterceptor.setNotContinue();
                
                // postDelete
                try {
                    // Post interceptors are called from here with an event built from the
                    // pre-delete data, because the post-delete listener skips them for this vetoed
                    // delete.
                    PostDeleteEvent postDeleteEvent = new PostDeleteEvent(entity, id, event.getDeletedState(), event.getPersister(), event.getSession());

                    interceptorPost(postDeleteEvent);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                } finally {
                    EntityPreInterceptor.removeNotContinue();
                }
            }

            // Set on every soft-delete path, so that the post-delete listener Hibernate calls for
            // this vetoed delete skips its interceptors; that listener clears the flag again.
            EntityIntegrator.setSkipListener();

            // True vetoes the SQL delete; entities that are not soft-deletable reach the final
            // false and are deleted normally.
            return true;
        }

        return false;
    }

    /**
     * Calls onPreDelete on each EntityPreInterceptor in the list stored on the current request
     * context, in list order; nothing runs when no list is stored or the skip-interceptor flag is
     * set.
     */
    private void interceptorPre(PreDeleteEvent event) {

        if (EntityIntegrator.isSkipInterceptor()) {
            return;
        }

        RequestContext context = RequestContext.currentContext();
        List<EntityInterceptor> interceptors = (List<EntityInterceptor>) context.getAttribute(EntityIntegrator.INTERCEPTORS_CONTEXT_ATTRIBUTE);

        if (interceptors != null) {
            for (EntityInterceptor interceptor : interceptors) {
                if (interceptor instanceof EntityPreInterceptor) {
                    ((EntityPreInterceptor) interceptor).onPreDelete(event);
                }
            }
        }
    }

    /**
     * Mirrors interceptorPre, calling onPostDelete on each EntityPostInterceptor.
     */
    private void interceptorPost(PostDeleteEvent event) {

        if (EntityIntegrator.isSkipInterceptor()) {
            return;
        }

        RequestContext context = RequestContext.currentContext();
        List<EntityInterceptor> interceptors = (List<EntityInterceptor>) context.getAttribute(EntityIntegrator.INTERCEPTORS_CONTEXT_ATTRIBUTE);

        if (interceptors != null) {
            for (EntityInterceptor interceptor : interceptors) {
                if (interceptor instanceof EntityPostInterceptor) {
                    ((EntityPostInterceptor) interceptor).onPostDelete(event);
                }
            }
        }
    }
}
