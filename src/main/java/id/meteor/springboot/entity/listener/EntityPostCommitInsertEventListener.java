/*
 * Hibernate post-commit listener for entity inserts. After a successful commit, each post-commit
 * interceptor in the current request's list gets onPostInsert. After a failed commit, they get
 * onPostInsertCommitFailed. The skip flags that the plain post-insert listener checks are ignored
 * here, so these callbacks run even when that listener skipped its interceptors.
 */
package id.meteor.springboot.entity.listener;

import id.meteor.springboot.context.RequestContext;
import id.meteor.springboot.entity.EntityIntegrator;
import id.meteor.springboot.entity.interceptor.EntityInterceptor;
import id.meteor.springboot.entity.interceptor.EntityPostCommitInterceptor;

import java.util.List;

import org.hibernate.event.spi.PostCommitInsertEventListener;
import org.hibernate.event.spi.PostInsertEvent;
import org.hibernate.persister.entity.EntityPersister;

public class EntityPostCommitInsertEventListener implements PostCommitInsertEventListener {
    @Override
    public void onPostInsert(PostInsertEvent event) {
        RequestContext context = RequestContext.currentContext();
        // The lookup happens when Hibernate runs commit callbacks, so the interceptors come from
        // the request context current at that moment on the committing thread.
        List<EntityInterceptor> interceptors = (List<EntityInterceptor>) context.getAttribute(EntityIntegrator.INTERCEPTORS_CONTEXT_ATTRIBUTE);
        // A null attribute makes this a no-op. Each interceptor runs in list order, and a thrown
        // exception stops those after it.
        if (interceptors != null) {
            for (EntityInterceptor interceptor : interceptors) {
                if (interceptor instanceof EntityPostCommitInterceptor) {
                    ((EntityPostCommitInterceptor) interceptor).onPostInsert(event);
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
     * This is the failure counterpart of onPostInsert. It selects the same interceptors by the
     * same instanceof test and calls them in the same order.
     */
    @Override
    public void onPostInsertCommitFailed(PostInsertEvent event) {
        RequestContext context = RequestContext.currentContext();
        List<EntityInterceptor> interceptors = (List<EntityInterceptor>) context.getAttribute(EntityIntegrator.INTERCEPTORS_CONTEXT_ATTRIBUTE);
        if (interceptors != null) {
            for (EntityInterceptor interceptor : interceptors) {
                if (interceptor instanceof EntityPostCommitInterceptor) {
                    ((EntityPostCommitInterceptor) interceptor).onPostInsertCommitFailed(event);
                }
            }
        }
    }
}
