/*
 * Before each update, stamps the auditor and the current time onto EntityAudit entities, mirrors
 * both into the event state, then runs the pre-update interceptors. While the skip-listener flag
 * is set, the update is vetoed with no audit and no interceptors.
 */
package id.meteor.springboot.entity.listener;

import id.meteor.springboot.audit.AuditInfo;
import id.meteor.springboot.context.RequestContext;
import id.meteor.springboot.entity.EntityAudit;
import id.meteor.springboot.entity.EntityIntegrator;
import id.meteor.springboot.entity.interceptor.EntityInterceptor;
import id.meteor.springboot.entity.interceptor.EntityPreInterceptor;

import java.util.Date;
import java.util.List;

import org.hibernate.event.spi.PreUpdateEvent;
import org.hibernate.event.spi.PreUpdateEventListener;

public class EntityPreUpdateEventListener implements PreUpdateEventListener {

    @Override
    @SuppressWarnings("unchecked")
    public boolean onPreUpdate(PreUpdateEvent event) {

        // A skip flag set by a soft-delete or reactivation whose post listener has not run yet
        // vetoes this update entirely, including audit and interceptors.
        if (EntityIntegrator.isSkipListener()) {
            return true;
        }

        Object entity = event.getEntity();

        if (entity instanceof EntityAudit) {
            EntityAudit entityAudit = (EntityAudit) entity;
            
            AuditInfo auditInfo = (AuditInfo) RequestContext.currentContext().getAttribute(AuditInfo.CONTEXT_ATTRIBUTE);
            String auditor = auditInfo != null ? auditInfo.getAuditor() : null;
            
            // A missing AuditInfo or auditor is stored as the empty string, never null.
            auditor = auditor == null ? "" : auditor;
            
            entityAudit.setUpdatedBy(auditor);
            
            // Setting the entity alone does not change the row; the value must also go into the
            // event's state array.
            EntityIntegrator.updateEntityPersisterState(event.getPersister(), event.getState(), "updatedBy", entityAudit.getUpdatedBy());

            // Each update gets a new timestamp; createdBy and createdOn are left untouched.
            entityAudit.setUpdatedOn(new Date());
            
            EntityIntegrator.updateEntityPersisterState(event.getPersister(), event.getState(), "updatedOn", entityAudit.getUpdatedOn());
        }

        interceptor(event);
        
        // False lets the update go ahead.
        return false;
    }
    
    /**
     * Calls onPreUpdate on each EntityPreInterceptor in the request context's list, in list order,
     * unless the skip-interceptor flag is set or no list is stored.
     */
    private void interceptor(PreUpdateEvent event) {

        if (EntityIntegrator.isSkipInterceptor()) {
            return;
        }

        RequestContext context = RequestContext.currentContext();
        List<EntityInterceptor> interceptors = (List<EntityInterceptor>) context.getAttribute(EntityIntegrator.INTERCEPTORS_CONTEXT_ATTRIBUTE);

        if (interceptors != null) {
            for (EntityInterceptor interceptor : interceptors) {
                if (interceptor instanceof EntityPreInterceptor) {
                    ((EntityPreInterceptor) interceptor).onPreUpdate(event);
                }
            }
        }
    }
}
