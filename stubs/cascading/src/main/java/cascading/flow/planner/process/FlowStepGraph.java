// Stand-in for Cascading's FlowStepGraph: only the members the plug-in and the example call.
package cascading.flow.planner.process;

import cascading.flow.FlowStep;
import cascading.flow.planner.BaseFlowStep;

import java.util.List;

/** The steps of a flow and which step's output feeds which. */
public class FlowStepGraph extends ProcessGraph<FlowStep>
  {
  public FlowStepGraph( List<FlowStep> steps )
    {
    super( steps, step -> ( (BaseFlowStep) step ).getElementGraph(), FlowStep::getID );
    }
  }
