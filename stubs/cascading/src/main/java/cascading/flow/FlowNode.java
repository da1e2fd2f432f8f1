// Stand-in for Cascading's FlowNode: only the members the plug-in and the example call.
package cascading.flow;

import cascading.flow.planner.BaseFlowStep;
import cascading.flow.planner.graph.ElementGraph;
import cascading.flow.planner.graph.ElementGraphs;
import cascading.stats.FlowNodeStats;
import cascading.tap.Tap;
import cascading.util.Util;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A part of a step run by each of its slices (e.g. the map or the reduce side); adds itself to
 * its step. Its FlowNodeStats report through the flow's ClientState.
 */
public class FlowNode
  {
  private final BaseFlowStep<?> flowStep;
  private final String name;
  private final int ordinal;
  private final String id;
  private final ElementGraph elementGraph;
  private final Map<String, String> processAnnotations = new LinkedHashMap<>();
  private final FlowNodeStats flowNodeStats;

  public FlowNode( BaseFlowStep<?> flowStep, String name, ElementGraph elementGraph )
    {
    this.flowStep = flowStep;
    this.name = name;
    this.ordinal = flowStep.getFlowNodeGraph().vertexSet().size();
    this.id = Util.createID( flowStep.getID() + ":" + ordinal );
    this.elementGraph = elementGraph;
    this.flowNodeStats = new FlowNodeStats( this, flowStep.getFlow().getClientState() );

    flowStep.addFlowNode( this );
    }

  public String getID()
    {
    return id;
    }

  public String getName()
    {
    return name;
    }

  /** Position of the node in its step, from 0. */
  public int getOrdinal()
    {
    return ordinal;
    }

  public FlowStep getFlowStep()
    {
    return flowStep;
    }

  public ElementGraph getElementGraph()
    {
    return elementGraph;
    }

  public FlowNodeStats getFlowNodeStats()
    {
    return flowNodeStats;
    }

  public Set<Tap> getSourceTaps()
    {
    return ElementGraphs.findSources( elementGraph );
    }

  public Set<Tap> getSinkTaps()
    {
    return ElementGraphs.findSinks( elementGraph );
    }

  public Set<Tap> getTraps()
    {
    return ElementGraphs.findTraps( elementGraph, flowStep.getFlow().getTraps() );
    }

  public void addProcessAnnotation( String key, String value )
    {
    processAnnotations.put( key, value );
    }

  public Map<String, String> getProcessAnnotations()
    {
    return Collections.unmodifiableMap( processAnnotations );
    }

  @Override
  public String toString()
    {
    return "FlowNode{" + name + "}";
    }
  }
