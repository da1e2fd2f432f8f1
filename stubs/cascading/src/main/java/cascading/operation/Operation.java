// Stand-in for Cascading's Operation: only the members the plug-in and the example call.
package cascading.operation;

import cascading.tuple.Fields;

/** Work done by an Each or Every pipe; its role is told by Function, Filter, Aggregator, ... */
public interface Operation
  {
  /** The fields the operation outputs. */
  Fields getFieldDeclaration();
  }
