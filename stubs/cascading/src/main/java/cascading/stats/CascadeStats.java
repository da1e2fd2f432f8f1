// Stand-in for Cascading's CascadeStats: only the members the plug-in and the example call.
package cascading.stats;

import cascading.cascade.Cascade;
import cascading.flow.Flow;
import cascading.management.state.ClientState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Stats of a cascade; its children are the stats of its flows. */
public class CascadeStats extends CascadingStats<FlowStats>
  {
  private final Cascade cascade;

  public CascadeStats( Cascade cascade, ClientState clientState )
    {
    super( cascade.getName(), clientState );
    this.cascade = cascade;
    }

  @Override
  public String getID()
    {
    return cascade.getID();
    }

  @Override
  public Type getType()
    {
    return Type.CASCADE;
    }

  @Override
  public void recordInfo()
    {
    if( clientState != null )
      clientState.recordCascade( cascade );
    }

  @Override
  public Collection<FlowStats> getChildren()
    {
    List<FlowStats> children = new ArrayList<>();

    for( Flow flow : cascade.getFlows() )
      children.add( flow.getFlowStats() );

    return children;
    }
  }
