/*
 * Hibernate listener that runs after an entity is loaded. It passes the event to each interceptor
 * in the current request's list that implements the post contract, and it checks neither skip
 * flag.
 */
package id.meteor.springboot.entity.listener;

import id.meteor.springboot.context.RequestContext;
import id.meteor.springboot.entity.EntityIntegrator;
import id.meteor.springboot.entity.interceptor.EntityInterceptor;
import id.meteor.springboot.entity.interceptor.EntityPostInterceptor;

import java.util.List;

import org.hibernate.event.spi.PostLoadEvent;
import org.hibernate.event.spi.PostLoadEventListener;

public class EntityPostLoadEventListener implements PostLoadEventListener {

    @Override
    public void onPostLoad(PostLoadEvent event) {
        RequestContext context = RequestContext.currentContext();
        // The list is read per load event, so a query loading many entities does one lookup per
        // entity.
        List<EntityInterceptor> interceptors = (List<EntityInterceptor>) context.getAttribute(EntityIntegrator.INTERCEPTORS_CONTEXT_ATTRIBUTE);
        // No list means no callback. An exception from one interceptor stops the later ones and
        // reaches the load call.
        if (interceptors != null) {
            for (EntityInterceptor interceptor : interceptors) {
                if (interceptor instanceof EntityPostInterceptor) {
                    ((EntityPostInterceptor) interceptor).onPostLoad(event);
                }
            }
        }
    }
}
