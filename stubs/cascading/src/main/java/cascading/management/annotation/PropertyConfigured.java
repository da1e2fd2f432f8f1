// Stand-in for Cascading's PropertyConfigured: only the members the plug-in and the example call.
package cascading.management.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** The configuration key a @Property is read from, and its default value. */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.FIELD})
public @interface PropertyConfigured
  {
  String value();

  String defaultValue() default "";
  }
