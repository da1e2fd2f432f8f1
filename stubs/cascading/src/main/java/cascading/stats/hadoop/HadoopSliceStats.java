// Stand-in for Cascading's HadoopSliceStats: only the members the plug-in and the example call.
package cascading.stats.hadoop;

import cascading.stats.FlowNodeStats;
import cascading.stats.FlowSliceStats;
import cascading.stats.FlowStepStats;
import cascading.util.Util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stats of one Hadoop task (a map or reduce task) of a node; its job id is that of the step's
 * HadoopStepStats and its task id follows from it, e.g. "task_1700000000000_0001_m_000000".
 */
public class HadoopSliceStats extends FlowSliceStats
  {
  public enum Kind
    {
      MAPPER, REDUCER
    }

  private final FlowNodeStats nodeStats;
  private final Kind kind;
  private final int taskNumber;

  public HadoopSliceStats( FlowNodeStats nodeStats, Kind kind, int taskNumber )
    {
    super( Util.createID( nodeStats.getID() + ":" + kind + ":" + taskNumber ), kind, null, null );
    this.nodeStats = nodeStats;
    this.kind = kind;
    this.taskNumber = taskNumber;
    }

  @Override
  public Kind getKind()
    {
    return kind;
    }

  /** Null until the step's job is submitted. */
  public String getJobID()
    {
    FlowStepStats stepStats = nodeStats.getFlowNode().getFlowStep().getFlowStepStats();

    return stepStats instanceof HadoopStepStats ? ( (HadoopStepStats) stepStats ).getJobID() : null;
    }

  /** Null until the step's job is submitted. */
  public String getTaskID()
    {
    String jobID = getJobID();

    if( jobID == null )
      return null;

    return String.format( "task%s_%s_%06d", jobID.substring( "job".length() ), kind == Kind.MAPPER ? "m" : "r", taskNumber );
    }

  /** 0 until started. */
  public long getStartTime()
    {
    return getProcessStartTime();
    }

  /** 0 until finished. */
  public long getFinishTime()
    {
    return getProcessFinishTime();
    }

  /** The task's counters: group to counter name to value. */
  public Map<String, Map<String, Long>> getCounters()
    {
    Map<String, Map<String, Long>> counters = new LinkedHashMap<>();

    for( String group : getCounterGroups() )
      {
      Map<String, Long> values = new LinkedHashMap<>();

      for( String counter : getCountersFor( group ) )
        values.put( counter, getCounterValue( group, counter ) );

      counters.put( group, values );
      }

    return counters;
    }

  @Override
  public String getProcessStepID()
    {
    return getJobID();
    }

  @Override
  public String getProcessSliceID()
    {
    return getTaskID();
    }
  }
