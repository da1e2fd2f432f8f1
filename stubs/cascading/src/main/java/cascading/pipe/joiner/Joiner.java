// Stand-in for Cascading's Joiner: only the members the plug-in and the example call.
package cascading.pipe.joiner;

/** How a CoGroup or HashJoin combines the tuples of its branches. */
public interface Joiner
  {
  }
