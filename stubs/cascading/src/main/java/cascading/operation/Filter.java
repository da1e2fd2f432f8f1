// Stand-in for Cascading's Filter: only the members the plug-in and the example call.
package cascading.operation;

/** An operation that drops argument tuples. Used in an Each pipe. */
public interface Filter extends Operation
  {
  }
