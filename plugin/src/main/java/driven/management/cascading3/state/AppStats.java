/*
 * Aggregates the stats of every flow sharing one app ID into a single app-level status. Each flow
 * update goes through manageFlowStats. It keeps unfinished flows in a map with their latest
 * status, and folds finished flows into a sorted status set and into aggregate and derived
 * metrics. It then advances the app status from the child's status. Counter queries merge or sum
 * across the flows still active. When the timeout is not -1, a shutdown hook waits up to that many
 * milliseconds for flows to finish, then chooses the final app status from all collected statuses.
 */
package driven.management.cascading3.state;

import cascading.management.state.ClientState;
import cascading.property.PropertyUtil;
import cascading.stats.CascadingStats;
import cascading.stats.FlowStats;
import cascading.util.ProcessLogger;
import cascading.util.ShutdownUtil;

import driven.com.google.common.collect.Sets;
import driven.management.cascading3.metrics.AggregateMetrics;
import driven.management.cascading3.metrics.DerivedMetrics;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppStats extends CascadingStats
  {
  public static final String SLEEP_DELAY = "cascading.stats.completion.timeout";
  public static final String CONF_MARK_APP_FAILED_IF_ANY_FLOW_FAILS = "cascading.management.state.service.appstats.failonflow";
  public static final String CONF_MARK_APP_FAILED_IF_ANY_FLOW_PENDING = "cascading.management.state.service.appstats.failonpending";
  private static final Logger LOG = LoggerFactory.getLogger( AppStats.class );

  /**
   * Statuses that keep the shutdown wait going; while any of them is in the collected set, the
   * final decision is delayed.
   */
  static Set<Status> notFinished = new HashSet<>( Arrays.asList( Status.PENDING, Status.RUNNING, Status.STARTED, Status.SUBMITTED ) );

  private ShutdownUtil.Hook shutdownHook;
  private String id;

  private Map<FlowStats, Status> activeChildren;
  private Set<Status> finishedChildStatuses;
  private AggregateMetrics finishedAggregateMetrics;
  private DerivedMetrics finishedDerivedMetrics;
  private FlowStats latestFinishedChild;
  private Throwable latestException;
  private int timeout;
  private boolean isFailAppOnFlowFailure;
  private boolean isFailAppOnFlowPending;

  public AppStats( FlowStats flowStats, ClientState clientState )
    {
    super( flowStats.getAppName(), clientState );

    this.activeChildren = new HashMap<>();
    this.finishedChildStatuses = new TreeSet<>();
    this.finishedAggregateMetrics = new AggregateMetrics();
    this.finishedDerivedMetrics = new DerivedMetrics();
    this.latestFinishedChild = null;
    this.latestException = null;
    this.id = flowStats.getAppID();
    // Timeout for the shutdown wait in milliseconds, 3000 by default; -1 registers no hook at all,
    // and a non-numeric value makes the constructor throw.
    this.timeout = Integer.valueOf( PropertyUtil.getProperty( flowStats.getFlowProperties(), SLEEP_DELAY, "3000" ));
    // Both flags default to false, which selects the lenient branches in blockUntilFinished.
    this.isFailAppOnFlowFailure = Boolean.valueOf( PropertyUtil.getProperty( flowStats.getFlowProperties(), CONF_MARK_APP_FAILED_IF_ANY_FLOW_FAILS, "false" ));
    this.isFailAppOnFlowPending = Boolean.valueOf( PropertyUtil.getProperty( flowStats.getFlowProperties(), CONF_MARK_APP_FAILED_IF_ANY_FLOW_PENDING, "false" ));
    if (timeout != -1) registerShutdownHook();

    markPending();
    }

  @Override
  public String getID()
    {
    return id;
    }

  @Override
  public Type getType()
    {
    return null;
    }

  @Override
  public void recordInfo()
    {

    }

  /**
   * A finished flow leaves activeChildren, so later counter queries skip it, while its status,
   * exception and metrics stay in the finished fields.
   */
  public synchronized void manageFlowStats( FlowStats flowStats )
    {
    if ( flowStats.isFinished() )
      {
      finishedChildStatuses.add( flowStats.getStatus() );
      activeChildren.remove( flowStats );
      setLatestFinishedChild( flowStats );
      setLatestException( flowStats.getThrowable() );
      // The new flow's metrics take in the previous total and then become the new total.
      AggregateMetrics flowMetrics = new AggregateMetrics( flowStats );
      flowMetrics.aggregate( finishedAggregateMetrics );
      finishedAggregateMetrics = flowMetrics;
      finishedDerivedMetrics.addWithDuration( new DerivedMetrics( flowStats ), getCurrentDuration() );
      LOG.debug("Flow {} in finished state, removed from {} other active children",
              flowStats.getID(), activeChildren.size() );
      }
    else
      {
      activeChildren.put( flowStats, flowStats.getStatus() );
      }

    updateFromChild( flowStats, flowStats.getStatus() );
    }

  private synchronized void updateFromChild( FlowStats flowStats, Status childStatus )
    {
    // Only PENDING, STARTED and RUNNING move the app status here; end states are settled later by
    // blockUntilFinished.
    switch( childStatus )
      {
      case PENDING:
        // A pending or started child cannot move an app that is already engaged or finished back
        // to an earlier state.
        if( !isEngaged() && !isFinished() )
          markPending();
        break;
      case STARTED:
        if( !isEngaged() && !isFinished() )
          markStarted();
        break;
      case RUNNING:
        if( !isFinished() )
          {
          // An app already running just records stats, a started app moves to running, and any
          // other unfinished app, such as a pending one, is marked started and then running.
          if( getStatus() == Status.RUNNING )
            recordStats();
          else if( getStatus() == Status.STARTED )
            markRunning();
          else
            markStartedThenRunning();
          }
        break;
      }
    }

  private synchronized FlowStats getLatestFinishedChild()
    {
    return latestFinishedChild;
    }

  private synchronized void setLatestFinishedChild( FlowStats stats )
    {
    this.latestFinishedChild = stats;
    }

  private synchronized Throwable getLatestException()
    {
    return latestException;
    }

  private synchronized void setLatestException( Throwable throwable )
    {
    // Null is ignored, so a later flow that succeeds does not erase the exception of an earlier
    // flow that failed.
    if (throwable != null ) this.latestException = throwable;
    }

  private void registerShutdownHook()
    {
    shutdownHook = new ShutdownUtil.Hook()
      {
      @Override
      public Priority priority()
        {
        return Priority.SERVICE_CONSUMER;
        }
      @Override
      public void execute()
        {
        LOG.info( "shutdown finalizing app status" );
        blockUntilFinished( timeout, 1000 );
        }
      };
    ShutdownUtil.addHook( shutdownHook );
    }

  private void blockUntilFinished( int timeout, int delay )
    {
    int totalSleep = 0;
    Set<Status> statuses = getAllStatuses();
    // With timeout 3000 and delay 1000, at most three sleeps occur; the loop ends sooner once no
    // collected status is pending, running, started or submitted. An interrupted sleep adds
    // nothing to totalSleep and so costs an extra pass.
    while( (totalSleep < timeout) && !Sets.intersection( statuses, notFinished ).isEmpty() )
      {
      // If the app was already finished elsewhere, its status is left untouched.
      if ( isFinished() )
        return; // already closed, don't do it here.
      try
        {
        Thread.sleep( delay );
        totalSleep += delay;
        }
      catch( InterruptedException exception )
        {
        // ignore
        }
      statuses = getAllStatuses();
      }
    try
      {
      // Holding the lock keeps manageFlowStats from changing state between the finished check and
      // the final mark.
      synchronized( this )
        {
        if ( isFinished() ) return;
        if ( isPending() ) markStartedThenRunning();

        // Decision order: all successful or skipped; then any failure; then stopped without
        // failure; then pending when the pending flag is set; otherwise success. An empty status
        // set counts as all successful.
        if ( allSuccessful( statuses ) )
          markSuccessful();
        else if( hasFailures( statuses ) )
          {
          if ( !isFailAppOnFlowFailure ) // default behavior
            {
            // For example, flow A fails and then flow B succeeds: the set holds FAILED and
            // SUCCESSFUL, and with the failure flag off, B as the last finished flow makes the app
            // successful.
            if ( isLastSuccessful() )  // be lenient (find success based on state of last flow that finished)
              markSuccessful();
            else
              markFailed( getLatestException() );
            }
          else // strict (any failure results in a failed app)
            markFailed( getLatestException() );
          }
        else if( isValidStoppedState( statuses ) )
          markStopped();
        else if ( isFailAppOnFlowPending && hasPending( statuses ) )
          markFailed( getLatestException() );
        else
          markSuccessful();
        }
      }
    finally
      {
      LOG.info( "shutdown hook finished." );
      }
    }

  /**
   * Builds a fresh set from active and finished statuses, so the caller can test it after the lock
   * is released.
   */
  private synchronized Set<Status> getAllStatuses()
    {
    Set<Status> all = new HashSet<>();
    all.addAll( activeChildren.values() );
    all.addAll( finishedChildStatuses );
    return all;
    }

  private boolean allSuccessful( Set<Status> statuses )
    {
    for( Status status : statuses )
      {
      if( !Status.SUCCESSFUL.equals( status ) && !Status.SKIPPED.equals( status ) )
        return false;
      }

    return true;
    }

  private boolean isLastSuccessful()
    {
    FlowStats latest = getLatestFinishedChild();
    return ( latest != null && latest.isSuccessful() );
    }

  /**
   * True only when some flow stopped and none failed.
   */
  private boolean isValidStoppedState( Set<Status> statuses  )
    {
    if ( hasStopped( statuses ))
      {
      for( Status status : statuses )
        if ( Status.FAILED.equals( status ) )
          return false;
      return true;
      }
    return false;
    }

  private boolean hasFailures( Set<Status> statuses )
    {
    return statuses.contains( Status.FAILED );
    }

  private boolean hasPending( Set<Status> statuses )
    {
    return statuses.contains( Status.PENDING );
    }

  private boolean hasStopped( Set<Status> statuses )
    {
    return statuses.contains( Status.STOPPED );
    }

  @Override
  protected ProcessLogger getProcessLogger()
    {
    return ProcessLogger.NULL;
    }

  @Override
  public Collection<String> getCounterGroups()
    {
    // Only active flows contribute; a flow's counter groups drop out once manageFlowStats removes
    // it.
    Set<String> names = new TreeSet<>();
    if ( getChildren() != null )
      {
      // aggregate counter groups
      for( FlowStats stats : getChildren() )
        names.addAll( stats.getCounterGroups() );
      }
    return names;
    }

  public Collection<String> getCounterGroupsMatching( String regex )
    {
    Set<String> names = new TreeSet<>();
    if ( getChildren() != null )
      {
      // aggregate counter groups
      for( FlowStats stats : getChildren() )
        names.addAll( stats.getCounterGroupsMatching( regex ) );
      }
    return names;
    }

  @Override
  public Collection<String> getCountersFor( String group )
    {
    Set<String> counters = new TreeSet<>();
    for( FlowStats stats : getChildren() )
      counters.addAll( stats.getCountersFor( group ) );

    return counters;
    }

  @Override
  public long getCounterValue( Enum counter )
    {
    long sum = 0;
    if (getChildren() != null )
      {
      // aggregate counters
      for( FlowStats stats : getChildren() )
        sum += stats.getCounterValue( counter );
      }

    return sum;
    }

  @Override
  public long getCounterValue( String group, String counter )
    {
    long sum = 0;

    if (getChildren() != null )
      {
      // aggregate counters
      for( FlowStats stats : getChildren() )
        sum += stats.getCounterValue( group, counter );
      }

    return sum;
    }

  public void captureDetail( Type depth )
    {
    if (getChildren() != null )
      {
      for( FlowStats stats : getChildren() )
        stats.captureDetail( depth );
      }
    }

  public Collection<FlowStats> getChildren()
    {
    // Returns the live key view of activeChildren rather than a copy, so callers see flows added
    // or removed afterwards.
    return activeChildren.keySet();
    }

  public AggregateMetrics getAggregateMetrics()
    {
    return finishedAggregateMetrics;
    }

  public DerivedMetrics getDerivedMetrics()
    {
    return finishedDerivedMetrics;
    }

  @Override
  public long getLastSuccessfulCounterFetchTime()
    {
    // Stays -1 when there are no active flows; otherwise it holds the latest fetch time among
    // them.
    long largest = -1;
    if (getChildren() != null)
      {
      for( FlowStats stats : getChildren() )
        {
        long statsLatest = stats.getLastSuccessfulCounterFetchTime();
        largest = statsLatest > largest ? statsLatest : largest;
        }
      }

    return largest;
    }

  public Object getChildWith( String id )
    {
    // Searches active flows only, returning null for a null ID or when no active flow has a
    // matching ID.
    if( id == null || getChildren() == null )
      return null;

    for( FlowStats stats : getChildren() )
      {
      if( id.equals( stats.getID() ) )
        return stats;
      }

    return null;
    }

  @Override
  public String toString()
    {
    final StringBuffer stringBuffer = new StringBuffer();
    stringBuffer.append( "App{" ).append( getStatsString() );
    stringBuffer.append( '}' );
    return stringBuffer.toString();
    }
  }
