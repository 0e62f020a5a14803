/*
 * Callback contract for the non-commit post events of delete, insert, load and update. Listeners
 * pick its implementers out of the shared interceptor list with an instanceof test.
 */
package id.meteor.springboot.entity.interceptor;

import org.hibernate.event.spi.PostDeleteEvent;
import org.hibernate.event.spi.PostInsertEvent;
import org.hibernate.event.spi.PostLoadEvent;
import org.hibernate.event.spi.PostUpdateEvent;

public interface EntityPostInterceptor extends EntityInterceptor{
    void onPostDelete(PostDeleteEvent event);
    void onPostInsert(PostInsertEvent event);
    void onPostLoad(PostLoadEvent event);
    void onPostUpdate(PostUpdateEvent event);
}
