// Stand-in for Cascading's FlowSliceStats: only the members the plug-in and the example call.
package cascading.stats;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

/**
 * Stats of one slice (task) of a flow node, as the host reports them: kind, the ids of the
 * process and of its step's process, status, progress, times, attempts, diagnostics, counters.
 */
public class FlowSliceStats implements ProvidesCounters
  {
  /** One attempt to run the slice. */
  public static class FlowSliceAttempt
    {
    private final int eventId;
    private final long processDuration;
    private final CascadingStats.Status status;
    private final String processStatus;
    private final String statusURL;

    public FlowSliceAttempt( int eventId, long processDuration, CascadingStats.Status status, String processStatus, String statusURL )
      {
      this.eventId = eventId;
      this.processDuration = processDuration;
      this.status = status;
      this.processStatus = processStatus;
      this.statusURL = statusURL;
      }

    public int getEventId()
      {
      return eventId;
      }

    public long getProcessDuration()
      {
      return processDuration;
      }

    public CascadingStats.Status getStatus()
      {
      return status;
      }

    public String getProcessStatus()
      {
      return processStatus;
      }

    public String getStatusURL()
      {
      return statusURL;
      }
    }

  private final String id;
  private final Enum kind;
  private final String processStepID;
  private final String processSliceID;
  private final CounterTable counters = new CounterTable();
  private final Map<Integer, FlowSliceAttempt> attempts = new LinkedHashMap<>();
  private CascadingStats.Status status = CascadingStats.Status.PENDING;
  private String processStatus;
  private float processProgress;
  private long processStartTime;
  private long processFinishTime;
  private String[] diagnostics;

  public FlowSliceStats( String id, Enum kind, String processStepID, String processSliceID )
    {
    this.id = id;
    this.kind = kind;
    this.processStepID = processStepID;
    this.processSliceID = processSliceID;
    }

  public String getID()
    {
    return id;
    }

  public Enum getKind()
    {
    return kind;
    }

  /** Id of the process running the slice's step, e.g. a job id. */
  public String getProcessStepID()
    {
    return processStepID;
    }

  /** Id of the process running the slice, e.g. a task id. */
  public String getProcessSliceID()
    {
    return processSliceID;
    }

  public synchronized CascadingStats.Status getStatus()
    {
    return status;
    }

  public synchronized void setStatus( CascadingStats.Status status )
    {
    this.status = status;
    }

  /** The process's own word for its state, e.g. "RUNNING". */
  public synchronized String getProcessStatus()
    {
    return processStatus;
    }

  public synchronized void setProcessStatus( String processStatus )
    {
    this.processStatus = processStatus;
    }

  /** From 0 to 1. */
  public synchronized float getProcessProgress()
    {
    return processProgress;
    }

  public synchronized void setProcessProgress( float processProgress )
    {
    this.processProgress = processProgress;
    }

  /** 0 until started. */
  public synchronized long getProcessStartTime()
    {
    return processStartTime;
    }

  public synchronized void setProcessStartTime( long processStartTime )
    {
    this.processStartTime = processStartTime;
    }

  /** 0 until finished. */
  public synchronized long getProcessFinishTime()
    {
    return processFinishTime;
    }

  public synchronized void setProcessFinishTime( long processFinishTime )
    {
    this.processFinishTime = processFinishTime;
    }

  /** Attempts by event id, in the order added. */
  public synchronized Map<Integer, FlowSliceAttempt> getAttempts()
    {
    return Collections.unmodifiableMap( new LinkedHashMap<>( attempts ) );
    }

  public synchronized void addAttempt( FlowSliceAttempt attempt )
    {
    attempts.put( attempt.getEventId(), attempt );
    }

  /** Messages of the process, e.g. the errors of failed attempts; null if none. */
  public synchronized String[] getDiagnostics()
    {
    return diagnostics;
    }

  public synchronized void setDiagnostics( String... diagnostics )
    {
    this.diagnostics = diagnostics;
    }

  public void setCounterValue( String group, String counter, long value )
    {
    counters.set( group, counter, value );
    }

  public void incrementCounter( Enum counter, long amount )
    {
    counters.increment( counter.getDeclaringClass().getName(), counter.name(), amount );
    }

  @Override
  public Collection<String> getCounterGroups()
    {
    return counters.groups();
    }

  @Override
  public Collection<String> getCounterGroupsMatching( String regex )
    {
    Pattern pattern = Pattern.compile( regex );
    Set<String> groups = new TreeSet<>();

    for( String group : counters.groups() )
      {
      if( pattern.matcher( group ).matches() )
        groups.add( group );
      }

    return groups;
    }

  @Override
  public Collection<String> getCountersFor( String group )
    {
    return counters.countersFor( group );
    }

  @Override
  public long getCounterValue( Enum counter )
    {
    return counters.value( counter.getDeclaringClass().getName(), counter.name() );
    }

  @Override
  public long getCounterValue( String group, String counter )
    {
    return counters.value( group, counter );
    }

  @Override
  public long getLastSuccessfulCounterFetchTime()
    {
    return counters.getLastFetchTime();
    }

  @Override
  public String toString()
    {
    return getClass().getSimpleName() + "{" + getProcessSliceID() + ", " + kind + ", " + getStatus() + "}";
    }
  }
