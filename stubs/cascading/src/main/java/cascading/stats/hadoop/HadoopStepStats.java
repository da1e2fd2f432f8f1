// Stand-in for Cascading's HadoopStepStats: only the members the plug-in and the example call.
package cascading.stats.hadoop;

import cascading.flow.FlowStep;
import cascading.management.state.ClientState;
import cascading.stats.FlowNodeStats;
import cascading.stats.FlowSliceStats;
import cascading.stats.FlowStepStats;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.hadoop.mapred.JobConf;

/**
 * Stats of a step run as a Hadoop job: the job gets its id when first submitted or run, and its
 * tasks are the HadoopSliceStats of the step's nodes, captured by captureDetail.
 */
public class HadoopStepStats extends FlowStepStats
  {
  /** Start of this JVM's job tracker, the first part of its job ids. */
  private static final long TRACKER_START = System.currentTimeMillis();
  private static final AtomicInteger JOB_SEQUENCE = new AtomicInteger();

  private final Map<String, HadoopSliceStats> taskStats = new LinkedHashMap<>();
  private String jobID;

  public HadoopStepStats( FlowStep flowStep, ClientState clientState )
    {
    super( flowStep, clientState );
    }

  /** e.g. "job_1700000000000_0001"; null before the job was submitted or run. */
  public synchronized String getJobID()
    {
    return jobID;
    }

  @Override
  protected boolean markStatus( Status next, Throwable cause )
    {
    synchronized( this )
      {
      if( jobID == null && ( next == Status.SUBMITTED || next == Status.RUNNING ) )
        jobID = String.format( "job_%d_%04d", TRACKER_START, JOB_SEQUENCE.incrementAndGet() );
      }

    return super.markStatus( next, cause );
    }

  /** Task stats by slice id, as of the last captureDetail. */
  public synchronized Map<String, HadoopSliceStats> getTaskStats()
    {
    return Collections.unmodifiableMap( new LinkedHashMap<>( taskStats ) );
    }

  /**
   * Captures the Hadoop tasks of the step's nodes: when refresh is false the tasks already
   * captured are kept and new ones added, when true the tasks are captured anew.
   */
  public void captureDetail( boolean refresh )
    {
    Map<String, HadoopSliceStats> captured = new LinkedHashMap<>();

    for( FlowNodeStats nodeStats : getChildren() )
      {
      for( FlowSliceStats sliceStats : nodeStats.getChildren() )
        {
        if( sliceStats instanceof HadoopSliceStats )
          captured.put( sliceStats.getID(), (HadoopSliceStats) sliceStats );
        }
      }

    synchronized( this )
      {
      if( refresh )
        taskStats.clear();

      taskStats.putAll( captured );
      }
    }

  /** Records the step's tasks (not its nodes): a Hadoop job reports tasks. */
  @Override
  public void recordChildStats()
    {
    captureDetail( false );

    if( clientState == null )
      return;

    for( HadoopSliceStats sliceStats : getTaskStats().values() )
      clientState.record( sliceStats.getID(), sliceStats );
    }

  /** The job's page on the resource manager's web address, yarn.resourcemanager.webapp.address of the step's JobConf. */
  public String getStatusURL()
    {
    String id = getJobID();

    if( id == null )
      return null;

    Object config = flowStep.getConfig();
    String address = config instanceof JobConf ? ( (JobConf) config ).get( "yarn.resourcemanager.webapp.address", "localhost:8088" ) : "localhost:8088";

    return "http://" + address + "/proxy/application" + id.substring( "job".length() ) + "/";
    }
  }
