// Stand-in for Cascading's FlowStepJob: only the members the plug-in and the example call.
package cascading.flow.planner;

import cascading.stats.FlowStepStats;

/** The job that runs a step. */
public class FlowStepJob
  {
  private final BaseFlowStep<?> flowStep;

  FlowStepJob( BaseFlowStep<?> flowStep )
    {
    this.flowStep = flowStep;
    }

  public FlowStepStats getStepStats()
    {
    return flowStep.getFlowStepStats();
    }
  }
