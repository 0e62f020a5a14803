/*
 * Hibernate listener that runs before a collection is removed. Each pre-collection interceptor
 * found in the current request's interceptor list receives the event, one after another in list
 * order.
 */
package id.meteor.springboot.entity.listener;

import id.meteor.springboot.context.RequestContext;
import id.meteor.springboot.entity.EntityIntegrator;
import id.meteor.springboot.entity.interceptor.EntityInterceptor;
import id.meteor.springboot.entity.interceptor.EntityPreCollectionInterceptor;

import java.util.List;

import org.hibernate.event.spi.PreCollectionRemoveEvent;
import org.hibernate.event.spi.PreCollectionRemoveEventListener;

public class EntityPreCollectionRemoveEventListener implements PreCollectionRemoveEventListener {

    @Override
    public void onPreRemoveCollection(PreCollectionRemoveEvent event) {
        RequestContext context = RequestContext.currentContext();
        // The list is read per event, so it always matches the request context current on this
        // thread.
        List<EntityInterceptor> interceptors = (List<EntityInterceptor>) context.getAttribute(EntityIntegrator.INTERCEPTORS_CONTEXT_ATTRIBUTE);
        // No list means no interceptor runs. An exception from any interceptor ends the loop and
        // propagates back to Hibernate ahead of the remove.
        if (interceptors != null) {
            for (EntityInterceptor interceptor : interceptors) {
                if (interceptor instanceof EntityPreCollectionInterceptor) {
                    ((EntityPreCollectionInterceptor) interceptor).onPreRemoveCollection(event);
                }
            }
        }
    }
}
