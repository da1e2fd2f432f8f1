// Stand-in for Cascading's GroupAssertion: only the members the plug-in and the example call.
package cascading.operation;

/** An operation that checks each group. Used in an Every pipe. */
public interface GroupAssertion extends Operation
  {
  }
