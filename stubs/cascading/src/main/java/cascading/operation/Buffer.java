// Stand-in for Cascading's Buffer: only the members the plug-in and the example call.
package cascading.operation;

/** An operation that reads all tuples of a group at once. Used in an Every pipe. */
public interface Buffer extends Operation
  {
  }
