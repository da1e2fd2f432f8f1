// Stand-in for Cascading's Visibility: only the members the plug-in and the example call.
package cascading.management.annotation;

/** Who may see a @Property value, from everybody to its owner only. */
public enum Visibility
  {
    PUBLIC, PROTECTED, PRIVATE
  }
