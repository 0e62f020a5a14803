/*
 * Hibernate post-commit listener for entity updates. On a successful commit, each post-commit
 * interceptor found in the current request's list receives onPostUpdate. On a failed commit, those
 * interceptors receive onPostUpdateCommitFailed instead. No skip flag is consulted on either path,
 * unlike the plain post-update listener.
 */
package id.meteor.springboot.entity.listener;

import id.meteor.springboot.context.RequestContext;
import id.meteor.springboot.entity.EntityIntegrator;
import id.meteor.springboot.entity.interceptor.EntityInterceptor;
import id.meteor.springboot.entity.interceptor.EntityPostCommitInterceptor;

import java.util.List;

import org.hibernate.event.spi.PostCommitUpdateEventListener;
import org.hibernate.event.spi.PostUpdateEvent;
import org.hibernate.persister.entity.EntityPersister;

public class EntityPostCommitUpdateEventListener implements PostCommitUpdateEventListener {
    @Override
    public void onPostUpdate(PostUpdateEvent event) {
        RequestContext context = RequestContext.currentContext();
        // The list comes from the request context current on the thread running the commit
        // callbacks, looked up fresh for each event.
        List<EntityInterceptor> interceptors = (List<EntityInterceptor>) context.getAttribute(EntityIntegrator.INTERCEPTORS_CONTEXT_ATTRIBUTE);
        // If nothing is stored, no interceptor is called. Otherwise interceptors run in list
        // order, and one throwing stops the remainder.
        if (interceptors != null) {
            for (EntityInterceptor interceptor : interceptors) {
                if (interceptor instanceof EntityPostCommitInterceptor) {
                    ((EntityPostCommitInterceptor) interceptor).onPostUpdate(event);
                }
            }
        }
    }

    /**
     * Returning true for every persister makes Hibernate call this listener after each commit.
     */
    @Override
    public boolean requiresPostCommitHanding(EntityPersister persister) {
        return true;
    }

    /**
     * Hibernate calls this when the commit fails. The same post-commit interceptors are selected
     * and called in list order with the failed update's event.
     */
    @Override
    public void onPostUpdateCommitFailed(PostUpdateEvent event) {
        RequestContext context = RequestContext.currentContext();
        List<EntityInterceptor> interceptors = (List<EntityInterceptor>) context.getAttribute(EntityIntegrator.INTERCEPTORS_CONTEXT_ATTRIBUTE);
        if (interceptors != null) {
            for (EntityInterceptor interceptor : interceptors) {
                if (interceptor instanceof EntityPostCommitInterceptor) {
                    ((EntityPostCommitInterceptor) interceptor).onPostUpdateCommitFailed(event);
                }
            }
        }
    }
}
