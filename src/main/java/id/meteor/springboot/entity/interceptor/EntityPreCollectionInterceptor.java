/*
 * Callback contract run before Hibernate updates, recreates or removes an entity's collection.
 * Each method receives the event from the matching pre-collection listener, in list order.
 */
package id.meteor.springboot.entity.interceptor;

import org.hibernate.event.spi.PreCollectionRecreateEvent;
import org.hibernate.event.spi.PreCollectionRemoveEvent;
import org.hibernate.event.spi.PreCollectionUpdateEvent;

public interface EntityPreCollectionInterceptor extends EntityInterceptor{
    void onPreUpdateCollection(PreCollectionUpdateEvent event);
    void onPreRecreateCollection(PreCollectionRecreateEvent event);
    void onPreRemoveCollection(PreCollectionRemoveEvent event);
}
