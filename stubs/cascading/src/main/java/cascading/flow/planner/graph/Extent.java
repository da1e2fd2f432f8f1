// Stand-in for Cascading's Extent: only the members the plug-in and the example call.
package cascading.flow.planner.graph;

import cascading.flow.FlowElement;

/** The pseudo elements every element graph starts (HEAD, before the sources) and ends (TAIL, after the sinks) with. */
public enum Extent implements FlowElement
  {
    HEAD, TAIL
  }
