/*
 * Common marker type extended by every interceptor contract here, so a single list can hold all
 * kinds.
 */
package id.meteor.springboot.entity.interceptor;

public interface EntityInterceptor {
}
