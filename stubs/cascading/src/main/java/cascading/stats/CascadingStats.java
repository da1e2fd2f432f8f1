// Stand-in for Cascading's CascadingStats: only the members the plug-in and the example call.
package cascading.stats;

import cascading.management.state.ClientState;
import cascading.util.ProcessLogger;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Status, times and counters of a process (cascade, flow, step, node) whose children are of type
 * Child. Each mark* call moves the status, sets its time and records the stats through the
 * ClientState; once finished (successful, failed, stopped, skipped) the status no longer moves.
 * Counters are this object's own plus those of its children.
 */
public abstract class CascadingStats<Child> implements ProvidesCounters
  {
  private static final Logger LOG = LoggerFactory.getLogger( CascadingStats.class );

  public enum Status
    {
      PENDING, SKIPPED, STARTED, SUBMITTED, RUNNING, SUCCESSFUL, STOPPED, FAILED
    }

  /** Kinds of process, outermost first. */
  public enum Type
    {
      CASCADE, FLOW, STEP, NODE, SLICE
    }

  private static final ProcessLogger LOGGER = new ProcessLogger()
    {
    @Override
    public void logInfo( String format, Object... arguments )
      {
      LOG.info( format, arguments );
      }

    @Override
    public void logDebug( String format, Object... arguments )
      {
      LOG.debug( format, arguments );
      }

    @Override
    public void logError( String format, Object... arguments )
      {
      LOG.error( format, arguments );
      }
    };

  protected final String name;
  protected final ClientState clientState;
  private final CounterTable counters = new CounterTable();
  private Status status = Status.PENDING;
  private long pendingTime;
  private long startTime;
  private long submitTime;
  private long runTime;
  private long finishedTime;
  private Throwable throwable;

  protected CascadingStats( String name, ClientState clientState )
    {
    this.name = name;
    this.clientState = clientState;
    }

  public abstract String getID();

  public String getName()
    {
    return name;
    }

  /** Stats of no host process (such as an application's) have no type. */
  public Type getType()
    {
    return null;
    }

  /** Records the info of the process these stats are of. */
  public abstract void recordInfo();

  public void recordStats()
    {
    if( clientState != null )
      clientState.recordStats( this );
    }

  /** Records each child's stats through the ClientState. */
  public void recordChildStats()
    {
    if( clientState == null )
      return;

    for( Child child : getChildren() )
      {
      if( child instanceof CascadingStats )
        clientState.recordStats( (CascadingStats) child );
      else if( child instanceof FlowSliceStats )
        clientState.record( ( (FlowSliceStats) child ).getID(), child );
      }
    }

  public abstract Collection<Child> getChildren();

  public Child getChildWith( String id )
    {
    for( Child child : getChildren() )
      {
      if( child instanceof CascadingStats && id.equals( ( (CascadingStats) child ).getID() ) )
        return child;

      if( child instanceof FlowSliceStats && id.equals( ( (FlowSliceStats) child ).getID() ) )
        return child;
      }

    return null;
    }

  protected ProcessLogger getProcessLogger()
    {
    return LOGGER;
    }

  public synchronized Status getStatus()
    {
    return status;
    }

  public boolean isPending()
    {
    return getStatus() == Status.PENDING;
    }

  public boolean isStarted()
    {
    return getStatus() == Status.STARTED;
    }

  public boolean isSubmitted()
    {
    return getStatus() == Status.SUBMITTED;
    }

  public boolean isRunning()
    {
    return getStatus() == Status.RUNNING;
    }

  public boolean isSuccessful()
    {
    return getStatus() == Status.SUCCESSFUL;
    }

  public boolean isFailed()
    {
    return getStatus() == Status.FAILED;
    }

  public boolean isStopped()
    {
    return getStatus() == Status.STOPPED;
    }

  /** Started, submitted or running. */
  public boolean isEngaged()
    {
    return isStarted() || isSubmitted() || isRunning();
    }

  /** Successful, failed, stopped or skipped. */
  public boolean isFinished()
    {
    Status current = getStatus();

    return current == Status.SUCCESSFUL || current == Status.FAILED || current == Status.STOPPED || current == Status.SKIPPED;
    }

  public void markPending()
    {
    markStatus( Status.PENDING, null );
    }

  public void markStarted()
    {
    markStatus( Status.STARTED, null );
    }

  public void markSubmitted()
    {
    markStatus( Status.SUBMITTED, null );
    }

  public void markRunning()
    {
    markStatus( Status.RUNNING, null );
    }

  public void markStartedThenRunning()
    {
    markStarted();
    markRunning();
    }

  public void markSuccessful()
    {
    markStatus( Status.SUCCESSFUL, null );
    }

  public void markFailed( Throwable throwable )
    {
    markStatus( Status.FAILED, throwable );
    }

  public void markStopped()
    {
    markStatus( Status.STOPPED, null );
    }

  /** Moves to next and records the stats; false, with nothing changed, once finished. */
  protected boolean markStatus( Status next, Throwable cause )
    {
    synchronized( this )
      {
      // Once finished, any further mark returns false and is neither logged nor recorded.
      // Cascading's mark methods instead throw an IllegalStateException when the current status
      // does not allow the move.
      if( isFinished() )
        return false;

      long now = System.currentTimeMillis();

      switch( next )
        {
        case PENDING:
          pendingTime = now;
          break;
        case STARTED:
          startTime = now;
          break;
        case SUBMITTED:
          submitTime = now;
          break;
        case RUNNING:
          runTime = now;
          break;
        default:
          finishedTime = now;
          break;
        }

      if( startTime == 0 && next != Status.PENDING && next != Status.SKIPPED )
        startTime = now;

      if( pendingTime == 0 )
        pendingTime = startTime == 0 ? now : startTime;

      if( cause != null )
        throwable = cause;

      status = next;
      }

    if( next == Status.FAILED )
      getProcessLogger().logError( "[{}] status: {}, cause: {}", name, next, throwable == null ? null : throwable.getMessage() );
    else
      getProcessLogger().logInfo( "[{}] status: {}", name, next );

    recordStats();

    return true;
    }

  public synchronized long getPendingTime()
    {
    return pendingTime;
    }

  public synchronized long getStartTime()
    {
    return startTime;
    }

  public synchronized long getSubmitTime()
    {
    return submitTime;
    }

  public synchronized long getRunTime()
    {
    return runTime;
    }

  public synchronized long getFinishedTime()
    {
    return finishedTime;
    }

  /** From start to finish, or to now while not finished; 0 before the start. */
  public synchronized long getCurrentDuration()
    {
    if( startTime == 0 )
      return 0;

    return ( finishedTime != 0 ? finishedTime : System.currentTimeMillis() ) - startTime;
    }

  public synchronized Throwable getThrowable()
    {
    return throwable;
    }

  /** The lines of the failure's stack trace, or null without a failure. */
  public String[] getThrowableTrace()
    {
    Throwable cause = getThrowable();

    if( cause == null )
      return null;

    StringWriter writer = new StringWriter();
    cause.printStackTrace( new PrintWriter( writer ) );

    return writer.toString().split( "\\R" );
    }

  public void setCounterValue( String group, String counter, long value )
    {
    counters.set( group, counter, value );
    }

  public void incrementCounter( String group, String counter, long amount )
    {
    counters.increment( group, counter, amount );
    }

  public void incrementCounter( Enum counter, long amount )
    {
    counters.increment( counter.getDeclaringClass().getName(), counter.name(), amount );
    }

  private List<ProvidesCounters> countingChildren()
    {
    List<ProvidesCounters> children = new ArrayList<>();

    for( Child child : getChildren() )
      {
      if( child instanceof ProvidesCounters )
        children.add( (ProvidesCounters) child );
      }

    return children;
    }

  @Override
  public Collection<String> getCounterGroups()
    {
    Set<String> groups = counters.groups();

    for( ProvidesCounters child : countingChildren() )
      groups.addAll( child.getCounterGroups() );

    return groups;
    }

  @Override
  public Collection<String> getCounterGroupsMatching( String regex )
    {
    Pattern pattern = Pattern.compile( regex );
    Set<String> groups = new TreeSet<>();

    for( String group : getCounterGroups() )
      {
      if( pattern.matcher( group ).matches() )
        groups.add( group );
      }

    return groups;
    }

  @Override
  public Collection<String> getCountersFor( String group )
    {
    Set<String> names = new TreeSet<>( counters.countersFor( group ) );

    for( ProvidesCounters child : countingChildren() )
      names.addAll( child.getCountersFor( group ) );

    return names;
    }

  @Override
  public long getCounterValue( Enum counter )
    {
    return getCounterValue( counter.getDeclaringClass().getName(), counter.name() );
    }

  @Override
  public long getCounterValue( String group, String counter )
    {
    long value = counters.value( group, counter );

    for( ProvidesCounters child : countingChildren() )
      value += child.getCounterValue( group, counter );

    return value;
    }

  @Override
  public long getLastSuccessfulCounterFetchTime()
    {
    long latest = counters.getLastFetchTime();

    for( ProvidesCounters child : countingChildren() )
      latest = Math.max( latest, child.getLastSuccessfulCounterFetchTime() );

    return latest;
    }

  /** Fetches the counters of this process and of its children down to the given depth. */
  public void captureDetail( Type depth )
    {
    // This only stamps the fetch time and recurses into child stats, so nothing is pulled from a
    // host. In Cascading, captureDetail is where each kind of stats fetches its counters and
    // details from the platform.
    counters.markFetched();

    if( getType() == null || depth == null || depth.ordinal() <= getType().ordinal() )
      return;

    for( Child child : getChildren() )
      {
      if( child instanceof CascadingStats )
        ( (CascadingStats) child ).captureDetail( depth );
      }
    }

  public String getStatsString()
    {
    return "status=" + getStatus() + ", startTime=" + getStartTime() + ", duration=" + getCurrentDuration();
    }

  @Override
  public String toString()
    {
    return getClass().getSimpleName() + "{name='" + name + "', " + getStatsString() + "}";
    }
  }
