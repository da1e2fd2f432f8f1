// Stand-in for Cascading's FlowStats: only the members the plug-in and the example call.
package cascading.stats;

import cascading.flow.Flow;
import cascading.flow.FlowStep;
import cascading.management.state.ClientState;
import cascading.property.AppProps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/** Stats of a flow; its children are the stats of its steps. Status changes reach the flow's listeners. */
public class FlowStats extends CascadingStats<FlowStepStats>
  {
  private final Flow<?> flow;

  public FlowStats( Flow<?> flow, ClientState clientState )
    {
    super( flow.getName(), clientState );
    this.flow = flow;
    }

  @Override
  public String getID()
    {
    return flow.getID();
    }

  @Override
  public Type getType()
    {
    return Type.FLOW;
    }

  public Flow getFlow()
    {
    return flow;
    }

  public Map<Object, Object> getFlowProperties()
    {
    return flow.getConfigAsProperties();
    }

  public String getAppID()
    {
    return AppProps.getApplicationID( getFlowProperties() );
    }

  public String getAppName()
    {
    return AppProps.getApplicationName( getFlowProperties() );
    }

  @Override
  public void recordInfo()
    {
    if( clientState != null )
      clientState.recordFlow( flow );
    }

  @Override
  public Collection<FlowStepStats> getChildren()
    {
    List<FlowStepStats> children = new ArrayList<>();

    for( FlowStep step : flow.getFlowSteps() )
      children.add( step.getFlowStepStats() );

    return children;
    }

  @Override
  protected boolean markStatus( Status next, Throwable cause )
    {
    if( !super.markStatus( next, cause ) )
      return false;

    flow.fireListeners( next, cause );

    return true;
    }
  }
