// Stand-in for Cascading's ValueAssertion: only the members the plug-in and the example call.
package cascading.operation;

/** An operation that checks each argument tuple. Used in an Each pipe. */
public interface ValueAssertion extends Operation
  {
  }
