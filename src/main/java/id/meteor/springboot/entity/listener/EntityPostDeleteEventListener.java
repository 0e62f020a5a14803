package id.meteor.springboot.entity.listener;

import id.meteor.springboot.context.RequestContext;
import id.meteor.springboot.entity.EntityIntegrator;
import id.meteor.springboot.entity.interceptor.EntityInterceptor;
import id.meteor.springboot.entity.interceptor.EntityPostInterceptor;

import java.util.List;

import org.hibernate.event.spi.PostDeleteEvent;
import org.hibernate.event.spi.PostDeleteEventListener;
import org.hibernate.persister.entity.EntityPersister;

/**
 * Passes delete events to EntityPostInterceptor instances, subject to the EntityIntegrator skip
 * flags.
 */
public class EntityPostDeleteEventListener implements PostDeleteEventListener {

    /**
     * Returning false for every persister tells Hibernate no post-commit handling is needed here.
     */
    @Override
    public boolean requiresPostCommitHanding(EntityPersister persister) {
        return false;
    }

    @Override
    public void onPostDelete(PostDeleteEvent event) {
        // The listener flag is checked first, so it overrides the interceptor flag. It is set
        // by the soft-delete or reactivation that vetoed this very action, which has already
        // run the post interceptors, so it is cleared here for the next actions.
        if (EntityIntegrator.isSkipListener()) {
            EntityIntegrator.removeSkipListener();
            return;
        }
        this.interceptor(event);
    }

    private void interceptor(PostDeleteEvent event) {
        // Separate from the listener flag, so interceptors can be turned off while the listener
        // still runs.
        if (EntityIntegrator.isSkipInterceptor()) {
            return;
        }
        List<EntityInterceptor> interceptors = (List<EntityInterceptor>) RequestContext.currentContext().getAttribute(EntityIntegrator.INTERCEPTORS_CONTEXT_ATTRIBUTE);
        if (interceptors != null) {
            for (EntityInterceptor interceptor : interceptors) {
                if (interceptor instanceof EntityPostInterceptor) {
                    ((EntityPostInterceptor) interceptor).onPostDelete(event);
                }
            }
        }
    }

}
