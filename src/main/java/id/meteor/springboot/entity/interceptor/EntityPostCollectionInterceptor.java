/*
 * Callback contract for work done after Hibernate recreates, removes or updates an entity's
 * collection. Each post-collection listener calls the matching method with the event it received.
 */
package id.meteor.springboot.entity.interceptor;

import org.hibernate.event.spi.PostCollectionRecreateEvent;
import org.hibernate.event.spi.PostCollectionRemoveEvent;
import org.hibernate.event.spi.PostCollectionUpdateEvent;

public interface EntityPostCollectionInterceptor extends EntityInterceptor{
    void onPostRecreateCollection(PostCollectionRecreateEvent event);
    void onPostRemoveCollection(PostCollectionRemoveEvent event);
    void onPostUpdateCollection(PostCollectionUpdateEvent event);
}
