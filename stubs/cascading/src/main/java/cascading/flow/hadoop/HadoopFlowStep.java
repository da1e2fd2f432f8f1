// Stand-in for Cascading's HadoopFlowStep: only the members the plug-in and the example call.
package cascading.flow.hadoop;

import cascading.flow.Flow;
import cascading.flow.planner.BaseFlowStep;
import cascading.flow.planner.graph.ElementGraph;
import cascading.management.state.ClientState;
import cascading.stats.FlowStepStats;
import cascading.stats.hadoop.HadoopStepStats;

import org.apache.hadoop.mapred.JobConf;

/** A step run as one Hadoop MapReduce job configured by its JobConf. */
public class HadoopFlowStep extends BaseFlowStep<JobConf>
  {
  public HadoopFlowStep( Flow<JobConf> flow, String name, JobConf jobConf, ElementGraph elementGraph )
    {
    super( flow, name, jobConf, elementGraph );
    }

  @Override
  protected FlowStepStats createFlowStepStats( ClientState clientState )
    {
    return new HadoopStepStats( this, clientState );
    }

  /** Local when Hadoop's local job runner runs the job. */
  @Override
  public boolean isLocal()
    {
    return "local".equals( getConfig().get( "mapreduce.framework.name", "local" ) );
    }
  }
