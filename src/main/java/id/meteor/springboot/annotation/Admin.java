/*
 * Runtime-visible marker for classes, carrying a required name and an enable flag that defaults to
 * true.
 */
package id.meteor.springboot.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface Admin {

  String name();

  boolean enable() default true;

}
