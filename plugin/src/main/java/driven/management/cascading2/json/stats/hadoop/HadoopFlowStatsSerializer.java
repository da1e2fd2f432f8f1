package driven.management.cascading2.json.stats.hadoop;

import cascading.stats.FlowStats;
import cascading.stats.FlowStepStats;
import cascading.stats.hadoop.HadoopSliceStats;
import cascading.stats.hadoop.HadoopStepStats;

import driven.management.cascading2.json.stats.Cascading2FlowStatsSerializer;
import driven.management.cascading2.json.stats.DiagnosticStats;

import java.util.Collection;
import java.util.Map;

/**
 * Flow stats of Cascading 2 on Hadoop: the diagnostic counts add the tasks of the flow's Hadoop
 * steps.
 */
public class HadoopFlowStatsSerializer extends Cascading2FlowStatsSerializer
  {
  /**
   * The DiagnosticStats kept for the flow since its last write, or null.
   */
  public static DiagnosticStats getActiveFlowStats( FlowStats flowStats )
    {
    if( flowStats == null || flowStats.getID() == null )
      return null;

    return ACTIVE_FLOW_STATS.get( flowStats.getID() );
    }

  @Override
  protected DiagnosticStats createDiagnosticStats( FlowStats flowStats )
    {
    DiagnosticStats diagnosticStats = super.createDiagnosticStats( flowStats );
    Collection<FlowStepStats> children = flowStats.getChildren();

    if( children != null )
      {
      for( FlowStepStats stepStats : children )
        addTasks( diagnosticStats, stepStats );
      }

    return diagnosticStats;
    }

  /**
   * Counts the tasks the step stats know of; steps that are not Hadoop steps have none.
   */
  static void addTasks( DiagnosticStats diagnosticStats, FlowStepStats stepStats )
    {
    if( !( stepStats instanceof HadoopStepStats ) )
      return;

    Map<String, HadoopSliceStats> taskStats = ( (HadoopStepStats) stepStats ).getTaskStats();

    if( taskStats == null )
      return;

    for( HadoopSliceStats sliceStats : taskStats.values() )
      diagnosticStats.addSlice( sliceStats.getKind() );
    }
  }
