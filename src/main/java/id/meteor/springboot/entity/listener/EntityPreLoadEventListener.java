/*
 * Forwards each pre-load event to every EntityPreInterceptor in the list stored on the current
 * request context, in list order, and does nothing when no list is stored.
 */
package id.meteor.springboot.entity.listener;

import id.meteor.springboot.context.RequestContext;
import id.meteor.springboot.entity.EntityIntegrator;
import id.meteor.springboot.entity.interceptor.EntityInterceptor;
import id.meteor.springboot.entity.interceptor.EntityPreInterceptor;

import java.util.List;

import org.hibernate.event.spi.PreLoadEvent;
import org.hibernate.event.spi.PreLoadEventListener;

public class EntityPreLoadEventListener implements PreLoadEventListener {

    @Override
    @SuppressWarnings("unchecked")
    public void onPreLoad(PreLoadEvent event) {
        // No skip flag is checked here, so loads made by the soft-delete side sessions also reach
        // the interceptors.
        RequestContext context = RequestContext.currentContext();
        List<EntityInterceptor> interceptors = (List<EntityInterceptor>) context.getAttribute(EntityIntegrator.INTERCEPTORS_CONTEXT_ATTRIBUTE);

        if (interceptors != null) {
            for (EntityInterceptor interceptor : interceptors) {
                if (interceptor instanceof EntityPreInterceptor) {
                    ((EntityPreInterceptor) interceptor).onPreLoad(event);
                }
            }
        }
    }

}
