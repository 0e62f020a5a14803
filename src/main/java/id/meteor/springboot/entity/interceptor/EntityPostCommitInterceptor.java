/*
 * Callback contract for the post-commit listeners. Insert, update and delete each get one method
 * for a successful commit and one for a failed commit, and both methods receive the same event
 * type.
 */
package id.meteor.springboot.entity.interceptor;

import org.hibernate.event.spi.PostDeleteEvent;
import org.hibernate.event.spi.PostInsertEvent;
import org.hibernate.event.spi.PostUpdateEvent;

public interface EntityPostCommitInterceptor extends EntityInterceptor{
    void onPostDelete(PostDeleteEvent event);

    void onPostDeleteCommitFailed(PostDeleteEvent event);

    void onPostInsert(PostInsertEvent event);

    void onPostInsertCommitFailed(PostInsertEvent event);

    void onPostUpdate(PostUpdateEvent event);

    void onPostUpdateCommitFailed(PostUpdateEvent event);
}
