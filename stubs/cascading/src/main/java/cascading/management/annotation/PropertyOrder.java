// Stand-in for Cascading's PropertyOrder: only the members the plug-in and the example call.
package cascading.management.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Order in which the @Property values of the annotated class are listed: the names in value()
 * first, in that order, then the others sorted by name.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface PropertyOrder
  {
  String[] value() default {};
  }
