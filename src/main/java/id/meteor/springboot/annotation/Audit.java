/*
 * Runtime-readable flag for classes and fields whose value defaults to true, so a bare @Audit
 * reads as true.
 */
package id.meteor.springboot.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE, ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface Audit {
  boolean value() default true;
}
