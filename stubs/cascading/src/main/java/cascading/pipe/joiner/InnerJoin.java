// Stand-in for Cascading's InnerJoin: only the members the plug-in and the example call.
package cascading.pipe.joiner;

/** Keeps only the keys found in every branch; the default Joiner. */
public class InnerJoin implements Joiner
  {
  }
