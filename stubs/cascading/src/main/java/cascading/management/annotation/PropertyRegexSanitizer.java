// Stand-in for Cascading's PropertyRegexSanitizer: only the members the plug-in and the example call.
package cascading.management.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Matches of this regex are masked in a @Property's value. */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.FIELD})
public @interface PropertyRegexSanitizer
  {
  String value();
  }
