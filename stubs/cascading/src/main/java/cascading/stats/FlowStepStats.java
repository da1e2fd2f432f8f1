// Stand-in for Cascading's FlowStepStats: only the members the plug-in and the example call.
package cascading.stats;

import cascading.flow.FlowNode;
import cascading.flow.FlowStep;
import cascading.management.state.ClientState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Stats of a flow step; its children are the stats of its nodes. */
public class FlowStepStats extends CascadingStats<FlowNodeStats>
  {
  /** Read by name through reflection. */
  protected final FlowStep flowStep;

  public FlowStepStats( FlowStep flowStep, ClientState clientState )
    {
    super( flowStep.getName(), clientState );
    this.flowStep = flowStep;
    }

  @Override
  public String getID()
    {
    return flowStep.getID();
    }

  @Override
  public Type getType()
    {
    return Type.STEP;
    }

  public FlowStep getFlowStep()
    {
    return flowStep;
    }

  @Override
  public void recordInfo()
    {
    if( clientState != null )
      clientState.recordFlowStep( flowStep );
    }

  @Override
  public Collection<FlowNodeStats> getChildren()
    {
    return getFlowNodeStats();
    }

  public List<FlowNodeStats> getFlowNodeStats()
    {
    List<FlowNodeStats> children = new ArrayList<>();

    for( Object node : flowStep.getFlowNodeGraph().vertexSet() )
      children.add( ( (FlowNode) node ).getFlowNodeStats() );

    return children;
    }
  }
