/*
 * Callback contract for pre-delete, pre-load, pre-update and pre-insert events. It also carries a
 * per-thread flag, set, read and cleared through the static helpers.
 */
package id.meteor.springboot.entity.interceptor;

import org.hibernate.event.spi.PreDeleteEvent;
import org.hibernate.event.spi.PreInsertEvent;
import org.hibernate.event.spi.PreLoadEvent;
import org.hibernate.event.spi.PreUpdateEvent;

public interface EntityPreInterceptor extends EntityInterceptor{

    /**
     * Interface fields are implicitly public static final, so all implementers share this one
     * instance. Because it is inheritable, threads started after a set copy the parent's value
     * when they are created.
     */
    ThreadLocal<Boolean> NOT_CONTINUE = new InheritableThreadLocal<Boolean>();

    static void setNotContinue() {
        NOT_CONTINUE.set(Boolean.TRUE);
    }

    /**
     * An unset or removed value is null, which reads as false.
     */
    static boolean isNotContinue() {
        return Boolean.TRUE.equals(NOT_CONTINUE.get());
    }

    /**
     * Removing the entry means a reused thread reads false until the flag is set again.
     */
    static void removeNotContinue() {
        NOT_CONTINUE.remove();
    }

    void onPreDelete(PreDeleteEvent event);
    void onPreLoad(PreLoadEvent event);
    void onPreUpdate(PreUpdateEvent event);
    void onPreInsert(PreInsertEvent event);

}
