// Stand-in for Cascading's ProcessEdge: only the members the plug-in and the example call.
package cascading.flow.planner.process;

import cascading.flow.FlowElement;
import cascading.pipe.Pipe;
import cascading.tap.Tap;

/**
 * Edge from one process (step or node) to the next, through the element the first ends with
 * and the second starts from. Written as JSON through its getters.
 */
public class ProcessEdge
  {
  private final String sourceProcessID;
  private final String sinkProcessID;
  private final String flowElementID;

  public ProcessEdge( String sourceProcessID, String sinkProcessID, FlowElement flowElement )
    {
    this.sourceProcessID = sourceProcessID;
    this.sinkProcessID = sinkProcessID;

    if( flowElement instanceof Tap )
      this.flowElementID = Tap.id( (Tap) flowElement );
    else if( flowElement instanceof Pipe )
      this.flowElementID = Pipe.id( (Pipe) flowElement );
    else
      this.flowElementID = String.valueOf( flowElement );
    }

  public String getSourceProcessID()
    {
    return sourceProcessID;
    }

  public String getSinkProcessID()
    {
    return sinkProcessID;
    }

  public String getFlowElementID()
    {
    return flowElementID;
    }

  @Override
  public String toString()
    {
    return sourceProcessID + " -> " + sinkProcessID;
    }
  }
