/*
 * Hibernate listener that runs after a collection is updated. It hands the event to each
 * interceptor in the current request's list that implements the post-collection contract, one
 * after another in list order.
 */
package id.meteor.springboot.entity.listener;

import id.meteor.springboot.context.RequestContext;
import id.meteor.springboot.entity.EntityIntegrator;
import id.meteor.springboot.entity.interceptor.EntityInterceptor;
import id.meteor.springboot.entity.interceptor.EntityPostCollectionInterceptor;

import java.util.List;

import org.hibernate.event.spi.PostCollectionUpdateEvent;
import org.hibernate.event.spi.PostCollectionUpdateEventListener;

public class EntityPostCollectionUpdateEventListener implements PostCollectionUpdateEventListener {

    @Override
    public void onPostUpdateCollection(PostCollectionUpdateEvent event) {
        RequestContext context = RequestContext.currentContext();
        // The list is fetched per event from the request context, so it reflects whatever the
        // current request has stored.
        List<EntityInterceptor> interceptors = (List<EntityInterceptor>) context.getAttribute(EntityIntegrator.INTERCEPTORS_CONTEXT_ATTRIBUTE);
        // A null attribute means nothing runs. A throwing interceptor prevents the later ones in
        // the list from seeing this update.
        if (interceptors != null) {
            for (EntityInterceptor interceptor : interceptors) {
                if (interceptor instanceof EntityPostCollectionInterceptor) {
                    ((EntityPostCollectionInterceptor) interceptor).onPostUpdateCollection(event);
                }
            }
        }
    }
}
