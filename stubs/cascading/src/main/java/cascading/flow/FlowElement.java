// Stand-in for Cascading's FlowElement: only the members the plug-in and the example call.
package cascading.flow;

/** A vertex of an element graph: a pipe, a tap, or an Extent. */
public interface FlowElement
  {
  }
