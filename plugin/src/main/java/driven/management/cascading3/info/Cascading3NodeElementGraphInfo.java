/*
 * Element-graph view scoped to one flow node: element queries read the node's own element graph.
 * Step edges use the whole flow's step graph but iterate only over the node's step. Source taps
 * and checkpoints are looked up on the enclosing flow.
 */
package driven.management.cascading3.info;

import cascading.flow.FlowElement;
import cascading.flow.FlowStep;
import cascading.flow.Flows;
import cascading.flow.planner.graph.ElementGraph;
import cascading.flow.planner.graph.ElementGraphs;
import cascading.tap.Tap;

import driven.management.cascading.info.TapInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Cascading3NodeElementGraphInfo extends AbstractElementGraphInfo<Cascading3FlowNodeInfo, ElementGraph> {

  private Cascading3FlowNodeInfo flowNodeInfo;
  private ElementGraph elementGraph;

  public Cascading3NodeElementGraphInfo(Cascading3FlowNodeInfo flowNodeInfo) {
    // The step graph is the whole flow's, fetched through Flows, not one limited to this node.
    super(Flows.getStepGraphFrom(flowNodeInfo.getFlowStep().getFlow()));
    this.flowNodeInfo = flowNodeInfo;
    this.elementGraph = flowNodeInfo.getFlowNode().getElementGraph();
  }


  @Override
  public Cascading3FlowNodeInfo getInfo() {
    return flowNodeInfo;
  }

  @Override
  public ElementGraph getGraph() {
    return this.elementGraph;
  }

  @Override
  public Tap getSource(String ident) {
    return getInfo().getFlowStep().getFlow().getSource(ident);
  }

  @Override
  public Map<String, Tap> getCheckpointsMap() {
    return getInfo().getFlowStep().getFlow().getCheckpoints();
  }

  @Override
  public TapInfo getTapInfo(Tap tap) {
    return getInfo().getTapInfo(tap);
  }

  @Override
  public Iterator<FlowElement> getElementIterator() {
    ElementGraph graph = getGraph();

    if (graph == null) {
      // A node without an element graph yields no elements.
      return Collections.emptyIterator();
    }

    // Masking extents keeps the planner's head and tail markers out of the walk.
    ElementGraph extentMaskedSubGraph = ElementGraphs.asExtentMaskedSubGraph(graph);
    return ElementGraphs.getTopologicalIterator(extentMaskedSubGraph);
  }

  @Override
  public Iterator<FlowStep> getStepIterator() {
    // Only the node's own step, so getStepEdges records just that step's incoming edges.
    List<FlowStep> results = new ArrayList<FlowStep>();
    results.add(getInfo().getFlowStep());
    return results.iterator();
  }

  @Override
  public List<String> getStepID(FlowElement element) {
    List<String> results = new ArrayList<String>();
    // Every element maps to a single ID, taken from the step's stats rather than from the step
    // itself.
    results.add(getInfo().getFlowStep().getFlowStepStats().getID());
    return results;
  }

}
