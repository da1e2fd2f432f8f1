// Stand-in for Cascading's FlowNodeGraph: only the members the plug-in and the example call.
package cascading.flow.planner.process;

import cascading.flow.FlowNode;

import java.util.List;

/** The nodes of a step and which node's output feeds which. */
public class FlowNodeGraph extends ProcessGraph<FlowNode>
  {
  public FlowNodeGraph( List<FlowNode> nodes )
    {
    super( nodes, FlowNode::getElementGraph, FlowNode::getID );
    }
  }
