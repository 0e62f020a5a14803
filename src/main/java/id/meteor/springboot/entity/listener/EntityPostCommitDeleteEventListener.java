/*
 * Hibernate post-commit listener for entity deletes. When the transaction commits, each
 * interceptor in the current request's list that implements the post-commit contract gets
 * onPostDelete. When the commit fails, they get onPostDeleteCommitFailed instead. Unlike the plain
 * post-delete listener, neither path checks the skip-listener or skip-interceptor flags.
 */
package id.meteor.springboot.entity.listener;

import id.meteor.springboot.context.RequestContext;
import id.meteor.springboot.entity.EntityIntegrator;
import id.meteor.springboot.entity.interceptor.EntityInterceptor;
import id.meteor.springboot.entity.interceptor.EntityPostCommitInterceptor;

import java.util.List;

import org.hibernate.event.spi.PostCommitDeleteEventListener;
import org.hibernate.event.spi.PostDeleteEvent;
import org.hibernate.persister.entity.EntityPersister;

public class EntityPostCommitDeleteEventListener implements PostCommitDeleteEventListener {
    @Override
    public void onPostDelete(PostDeleteEvent event) {
        RequestContext context = RequestContext.currentContext();
        // The list is read at commit time from whatever request context is current on the
        // committing thread, not from the context at the time of the delete.
        List<EntityInterceptor> interceptors = (List<EntityInterceptor>) context.getAttribute(EntityIntegrator.INTERCEPTORS_CONTEXT_ATTRIBUTE);
        // No stored list means no callback. Interceptors run in list order, and an exception from
        // one skips the rest.
        if (interceptors != null) {
            for (EntityInterceptor interceptor : interceptors) {
                if (interceptor instanceof EntityPostCommitInterceptor) {
                    ((EntityPostCommitInterceptor) interceptor).onPostDelete(event);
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
     * Hibernate calls this instead of onPostDelete when the commit fails. The dispatch mirrors the
     * success path, so the same interceptors are reached in the same order.
     */
    @Override
    public void onPostDeleteCommitFailed(PostDeleteEvent event) {
        RequestContext context = RequestContext.currentContext();
        List<EntityInterceptor> interceptors = (List<EntityInterceptor>) context.getAttribute(EntityIntegrator.INTERCEPTORS_CONTEXT_ATTRIBUTE);
        if (interceptors != null) {
            for (EntityInterceptor interceptor : interceptors) {
                if (interceptor instanceof EntityPostCommitInterceptor) {
                    ((EntityPostCommitInterceptor) interceptor).onPostDeleteCommitFailed(event);
                }
            }
        }
    }
}
