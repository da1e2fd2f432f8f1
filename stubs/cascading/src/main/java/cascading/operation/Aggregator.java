// Stand-in for Cascading's Aggregator: only the members the plug-in and the example call.
package cascading.operation;

/** An operation that folds the tuples of each group into results. Used in an Every pipe. */
public interface Aggregator extends Operation
  {
  }
