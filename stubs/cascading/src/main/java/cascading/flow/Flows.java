// Stand-in for Cascading's Flows: only the members the plug-in and the example call.
package cascading.flow;

import cascading.flow.planner.graph.FlowElementGraph;
import cascading.flow.planner.process.FlowStepGraph;

public class Flows
  {
  /** The flow's steps and the edges between them. */
  public static FlowStepGraph getStepGraphFrom( Flow flow )
    {
    return flow.getFlowStepGraph();
    }

  /** The flow's element graph, or null before Flow#connect. */
  public static FlowElementGraph getFlowElementGraphFrom( Flow flow )
    {
    return flow.getFlowElementGraph();
    }
  }
