// Stand-in for Cascading's Property: only the members the plug-in and the example call.
package cascading.management.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** A host value the plug-in reports: its name and who may see it. */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.FIELD})
public @interface Property
  {
  String name();

  Visibility visibility() default Visibility.PUBLIC;
  }
