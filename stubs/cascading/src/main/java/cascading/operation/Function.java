// Stand-in for Cascading's Function: only the members the plug-in and the example call.
package cascading.operation;

/** An operation that computes new values from each argument tuple. Used in an Each pipe. */
public interface Function extends Operation
  {
  }
