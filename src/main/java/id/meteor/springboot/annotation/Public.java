/*
 * Runtime-readable flag for classes and methods whose value defaults to true, so a bare @Public
 * reads as true.
 */
package id.meteor.springboot.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface Public {

  boolean value() default true;
}
