// Stand-in for Cascading's Sanitizer: only the members the plug-in and the example call.
package cascading.management.annotation;

/** Cleans a @Property value for the given Visibility; needs a public no-arg constructor. */
public interface Sanitizer
  {
  String apply( Visibility visibility, String value );
  }
