// Stand-in for Cascading's FlowNodeStats: only the members the plug-in and the example call.
package cascading.stats;

import cascading.flow.FlowNode;
import cascading.management.state.ClientState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Stats of a flow node; its children are the stats of its slices, added by the host. */
public class FlowNodeStats extends CascadingStats<FlowSliceStats>
  {
  private final FlowNode flowNode;
  private final List<FlowSliceStats> slices = new ArrayList<>();

  public FlowNodeStats( FlowNode flowNode, ClientState clientState )
    {
    super( flowNode.getName(), clientState );
    this.flowNode = flowNode;
    }

  @Override
  public String getID()
    {
    return flowNode.getID();
    }

  @Override
  public Type getType()
    {
    return Type.NODE;
    }

  public FlowNode getFlowNode()
    {
    return flowNode;
    }

  /** The name of the kind of the node's slices (e.g. "MAPPER"), or null before any slice. */
  public synchronized String getKind()
    {
    for( FlowSliceStats slice : slices )
      {
      if( slice.getKind() != null )
        return slice.getKind().name();
      }

    return null;
    }

  public synchronized void addSliceStats( FlowSliceStats sliceStats )
    {
    slices.add( sliceStats );
    }

  @Override
  public void recordInfo()
    {
    if( clientState != null )
      clientState.recordFlowNode( flowNode );
    }

  @Override
  public synchronized Collection<FlowSliceStats> getChildren()
    {
    return new ArrayList<>( slices );
    }
  }
