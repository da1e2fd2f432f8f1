/*
 * Acts as a Cascading ClientState that turns flows, cascades, steps, taps and stats into info
 * documents handed to record, and derives one application status from the statuses of its flows.
 * All tracking state is static and so shared by every instance in the JVM: the app map,
 * activeChildren, the most-recent flow status fields and the one-shot flags. recordStats and
 * processFlowEnd both feed updateAllStatusesFromFlow, which moves the app forward through pending,
 * submitted, started and running while tracking unfinished flows. A shutdown hook waits up to the
 * configured timeout for those flows to finish, then processJVMExit picks a terminal status
 * exactly once. After that point, status updates do nothing.
 */
package driven.management.cascading2.state;

import cascading.cascade.Cascade;
import cascading.flow.Flow;
import cascading.flow.FlowStep;
import cascading.management.state.ClientState;
import cascading.property.PropertyUtil;
import cascading.stats.CascadingStats;
import cascading.stats.FlowStats;
import cascading.stats.FlowStepStats;
import cascading.util.ShutdownUtil;

import driven.DrivenException;
import driven.com.google.common.collect.Sets;
import driven.management.cascading.info.AppInfo;
import driven.management.cascading.info.CascadeInfo;
import driven.management.cascading.info.FlowInfo;
import driven.management.cascading.info.FlowNodeInfo;
import driven.management.cascading.info.FlowSliceInfo;
import driven.management.cascading.info.FlowStepInfo;
import driven.management.cascading.info.InfoFactory;
import driven.management.cascading.info.TapInfo;
import driven.management.cascading2.info.Cascading2InfoFactory;
import driven.management.cascading2.json.stats.Cascading2FlowStatsSerializer;
import driven.management.cascading2.json.stats.DiagnosticStats;
import driven.management.cascading2.json.stats.hadoop.HadoopFlowStatsSerializer;
import driven.management.util.ReflectUtil;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DrivenClientState extends ClientState
  {
  /** Field LOG  */
  private static final Logger LOG = LoggerFactory.getLogger( DrivenClientState.class );
  /**
   * The shutdown wait keeps looping while any tracked child status falls in this set.
   */
  private static final Set<CascadingStats.Status> NOT_FINISHED = new HashSet<CascadingStats.Status>( Arrays.asList( CascadingStats.Status.PENDING, CascadingStats.Status.RUNNING,
    CascadingStats.Status.STARTED, CascadingStats.Status.SUBMITTED ) );

  public static final String SLEEP_DELAY = "cascading.stats.completion.timeout"; //until threads are cleared how should be waited
  public static final String CONF_MARK_APP_FAILED_IF_ANY_FLOW_FAILS = "cascading.management.state.service.appstats.failonflow";
  public static final String CONF_MARK_APP_FAILED_IF_ANY_FLOW_PENDING = "cascading.management.state.service.appstats.failonpending";
  public static final String CONF_ENABLE_CASCADING2_NODE_RECORDING = "cascading.management.state.service.recordnodes.enabled";
  /**
   * Created at most once per JVM by registerShutdownHook, however many instances are built.
   */
  private static ShutdownUtil.Hook shutdownHook;
  /**
   * Keyed by app ID; getFirstAppStats takes whichever entry the HashMap iterator yields first.
   */
  private static Map<String, AppStats> apps = new HashMap<String, AppStats>();
  /**
   * Milliseconds the shutdown hook waits for children. It is overwritten from the flow properties
   * on every FlowStats passed to recordStats.
   */
  private static int timeout = 3000;

  private static final Object appStatusUpdateLock = new Object();

  private static boolean flowsListenersAdded = false;
  /**
   * Set once by processJVMExit; afterwards updateAllStatusesFromFlow and blockUntilChildrenUpdated
   * return at once.
   */
  private static boolean cascadingEndProcessed = false;
  /**
   * Makes markStarted happen at most once per JVM.
   */
  private static boolean cascadingStartProcessed = false;
  private static boolean isFailAppOnFlowFailure = false;
  private static boolean isFailAppOnFlowPending = false;

  /**
   * Start and finish times of the most recent flows seen, used by handleRecentFlowTracking to
   * decide which flow is newest.
   */
  private static long mostRecentStatsStart = 0L;
  private static long mostRecentStatsFinished = 0L;
  private static CascadingStats.Status mostRecentFlowStatus = CascadingStats.Status.PENDING;
  private static CascadingStats.Status mostRecentNonStoppedFinishedStatus = CascadingStats.Status.PENDING;
  /**
   * Set by any FAILED flow update or by processFlowEnd; it only decides the app status when
   * failonflow is enabled.
   */
  private static boolean hasFailedFlow = false;

  private static boolean enableNodeRecording = true;

  //track state
  private static final Map<FlowStats, CascadingStats.Status> activeChildren = new Hashtable<FlowStats, CascadingStats.Status>();

  /** steps whose slice info was missing when the step was recorded; the slice info is taken from the step stats
   * until it is found or the step is finished
   */
  private static final Map<String, FlowStepInfo> stepSliceInfoIncomplete = new Hashtable<String, FlowStepInfo>();

  /** maintain a list of flows that already have a flow listener bound to prevent duplicate addListener on recordFlow and recordCascade*/
  private static final Set<String> flowsWithBoundListeners = Collections.synchronizedSet( new HashSet<String>() );


  /**
   * Static method configure sets the cascading.management.state.service.classname property in the given properties so that the {@link DrivenClientState} will be
   * loaded during runtime.
   * @param properties of type Map<Object, Object> - the configuration properties for this flow run
   */
  public static void configure( Map<Object, Object> properties )
    {
    properties.put( "cascading.management.state.service.classname", DrivenClientState.class.getName() );
    }

  /**
   * Builds the info documents for flows, steps and cascades recorded below.
   */
  final InfoFactory infoFactory = new Cascading2InfoFactory();

  public DrivenClientState()
    {
    // The static guard inside registerShutdownHook keeps repeated construction from adding more
    // hooks.
    registerShutdownHook();
    }

  public void setProperties( Map<Object, Object> properties )
    {
    // String.valueOf then Boolean.valueOf accepts either a Boolean or a String, and anything other
    // than "true" (ignoring case) becomes false. Absent keys keep the current static value, whose
    // defaults are false, false and true. Because the fields are static, the last instance
    // configured wins for all instances.
    if( properties.containsKey( CONF_MARK_APP_FAILED_IF_ANY_FLOW_FAILS ) )
      isFailAppOnFlowFailure = Boolean.valueOf( String.valueOf( properties.get( CONF_MARK_APP_FAILED_IF_ANY_FLOW_FAILS ) ) );

    if( properties.containsKey( CONF_MARK_APP_FAILED_IF_ANY_FLOW_PENDING ) )
      isFailAppOnFlowPending = Boolean.valueOf( String.valueOf( properties.get( CONF_MARK_APP_FAILED_IF_ANY_FLOW_PENDING ) ) );

    if( properties.containsKey( CONF_ENABLE_CASCADING2_NODE_RECORDING ) )
      enableNodeRecording = Boolean.valueOf( String.valueOf( properties.get( CONF_ENABLE_CASCADING2_NODE_RECORDING ) ) );
    }

  @Override
  public void recordStats( CascadingStats cascadingStats )
    {
    // Each later stage sits in its own try so that one failing stage does not stop the others. The
    // order is: step child stats and pending slices, then the stats themselves, then the owning
    // flow's stats for a step, and finally the app status.
    if( cascadingStats == null )
      {
      LOG.debug( "null stats provided" );
      return;
      }

    try
      {
      if( cascadingStats instanceof FlowStepStats )
        {
        FlowStepStats flowStepStats = (FlowStepStats) cascadingStats;
        flowStepStats.recordChildStats();
        // Records slices for a step whose slice info was empty when recordFlowStep ran.
        checkStepSliceInfoComplete( flowStepStats );
        }
      }
    catch( Throwable throwable )
      {
      LOG.warn( "failed to record child stats: {} {}", throwable.getClass().getName(), throwable.getMessage() );
      LOG.debug( "", throwable );
      }

    try
      {
      record( cascadingStats.getID(), cascadingStats );
      }
    catch( Throwable throwable )
      {
      LOG.warn( "failed to record stats: {} {}", throwable.getClass().getName(), throwable.getMessage() );
      LOG.debug( "", throwable );
      }

    try
      {
      if( cascadingStats instanceof FlowStepStats )
        {
        FlowStepStats flowStepStats = (FlowStepStats) cascadingStats;
        // The step is read from the stats' flowStep field by reflection. If the field is missing
        // or unset the result is null, and the flow stats are not recorded.
        FlowStep flowStep = (FlowStep) ReflectUtil.returnInstanceFieldIfExists( flowStepStats, "flowStep" );
        if( flowStep != null )
          {
          // Reassigning cascadingStats lets the next block treat step updates as updates of their
          // flow, so step progress also drives the app status.
          cascadingStats = flowStep.getFlow().getFlowStats();
          record( cascadingStats.getID(), cascadingStats );
          }
        }
      }
    catch( Throwable throwable )
      {
      LOG.warn( "failed to record flow step stats: {} {}", throwable.getClass().getName(), throwable.getMessage() );
      LOG.debug( "", throwable );
      }

    try
      {
      synchronized( appStatusUpdateLock )
        {
        if( cascadingStats instanceof FlowStats )
          {
          FlowStats flowStats = (FlowStats) cascadingStats;
          // A non-integer property makes Integer.valueOf throw NumberFormatException. That is
          // caught below and skips the app update for this call.
          timeout = Integer.valueOf( PropertyUtil.getProperty( flowStats.getFlowProperties(), SLEEP_DELAY, "3000" ) );
          // Where both locks are held, appStatusUpdateLock is taken first and the class monitor of
          // the synchronized static methods second.
          AppStats app = getOrCreateAppStats( flowStats, this );
          updateAllStatusesFromFlow( app, flowStats );
          }
        }
      }
    catch( Throwable throwable )
      {
      LOG.warn( "failed to record stats: {} {}", throwable.getClass().getName(), throwable.getMessage() );
      LOG.debug( "", throwable );
      }
    }

  @Override
  public void recordFlowStep( FlowStep flowStep )
    {
    try
      {
      String appId = flowStep.getFlow().getFlowStats().getAppID();
      FlowStepInfo flowStepInfo = infoFactory.createStepInfo( appId, flowStep );
      record( flowStepInfo.getID(), flowStepInfo );

      // With node recording off, only slices are recorded; with it on, nodes are recorded before
      // slices.
      if( enableNodeRecording )
        recordChildNodesFromStep( flowStepInfo );
      else
        recordChildSlicesFromStep( flowStepInfo );
      }
    catch( Throwable throwable )
      {
      LOG.warn( "failed to record flow step: {}", throwable.getMessage() );
      LOG.debug( "", throwable );
      }
    }

  private void recordChildNodesFromStep( FlowStepInfo flowStepInfo )
    {
    Collection<FlowNodeInfo> nodes = flowStepInfo.getChildNodeInfo();

    for( FlowNodeInfo node : nodes )
      record( node.getID(), node );

    recordChildSlicesFromStep( flowStepInfo );
    }

  private void recordChildSlicesFromStep( FlowStepInfo flowStepInfo )
    {
    Collection<FlowSliceInfo> sliceInfo = flowStepInfo.getChildSliceInfo();
    // An empty slice list parks the step by ID, so checkStepSliceInfoComplete can retry from its
    // stats on a later recordStats; the loop below then records nothing.
    if( sliceInfo.size() == 0 )
      {
      LOG.debug( "no slice info found when when recording flow step info: {}", flowStepInfo.getID() );
      stepSliceInfoIncomplete.put( flowStepInfo.getID(), flowStepInfo );
      }
    for( FlowSliceInfo slice : sliceInfo )
      {
      record( slice.getID(), slice );
      }
    }

  @Override
  public void recordFlow( Flow flow )
    {
    // Bound outside any try, so the listener is attached even when building the flow info fails.
    bindFlowListener( flow );

    try
      {
      // Flow info is rebuilt in each block, so a failure building or recording one document does
      // not prevent the next.
      FlowInfo flowInfo = infoFactory.createFlowInfo( flow );
      AppInfo appInfo = flowInfo.getAppInfo();

      record( appInfo.getID(), appInfo );
      }
    catch( Throwable throwable )
      {
      LOG.warn( "failed record AppInfo: {}", throwable.getMessage() );
      LOG.debug( "", throwable );
      }

    try
      {
      FlowInfo flowInfo = infoFactory.createFlowInfo( flow );
      record( flowInfo.getID(), flowInfo );
      }
    catch( Throwable throwable )
      {
      LOG.warn( "failed to record flow info: {}", throwable.getMessage() );
      LOG.debug( "", throwable );
      }

    try
      {
      FlowInfo flowInfo = infoFactory.createFlowInfo( flow );
      // A failure inside one tap group is caught within recordTaps, so the sink and trap groups
      // are still recorded; the catch below only sees failures getting the tap lists.
      recordTaps( flowInfo.getSourceInfo().getTaps(), "source" );
      recordTaps( flowInfo.getSinkInfo().getTaps(), "sink" );
      recordTaps( flowInfo.getTrapInfo().getTaps(), "trap" );
      }
    catch( Throwable throwable )
      {
      LOG.warn( "failed to record trap taps: {}", throwable.getMessage() );
      LOG.debug( "", throwable );
      }
    }

  private void recordTaps( List<TapInfo> tapsInfo, String tapGroupName )
    {
    try
      {
      for( TapInfo tapInfo : tapsInfo )
        record( tapInfo.getID(), tapInfo );
      }
    catch( Throwable throwable )
      {
      LOG.warn( "failed to record {} Taps: {}", tapGroupName, throwable.getMessage() );
      LOG.debug( "", throwable );
      }
    }

  @Override
  public void recordCascade( Cascade cascade )
    {
    //record flow listeners for all flows for delta updates once
    if( !flowsListenersAdded )
      {
      for( Flow curFlow : cascade.getFlows() )
        {
        bindFlowListener( curFlow );
        }
      flowsListenersAdded = true;
      }

    try
      {
      CascadeInfo cascadeInfo = infoFactory.createCascadeInfo(
        cascade.getName(),
        cascade.getID(),
        cascade.getTags(),
        cascade.getFlows() );
      record( cascadeInfo.getID(), cascadeInfo );

      // The cascade's stats go through the same recordStats path as any other stats.
      recordStats( cascade.getStats() );
      }
    catch( Throwable throwable )
      {
      LOG.warn( "failed to record stats: {}", throwable.getMessage() );
      LOG.debug( "", throwable );
      }
    }

  /**
   * Unfinished flow statuses are stored in activeChildren keyed by the FlowStats object, and
   * finished ones remove it. The app only moves forward: pending and submitted are ignored once
   * the app is engaged or finished, and running is ignored once it is finished. For example, if
   * flow A reports STARTED and flow B later reports PENDING, B is tracked but the app stays
   * started.
   */
  public void updateAllStatusesFromFlow( AppStats app, FlowStats flowStats )
    {
    synchronized( appStatusUpdateLock )
      {
      if( cascadingEndProcessed ) //noop updates after cascading ends
        return;

      // Runs before the switch, so finished flows still count toward the most recent status even
      // though they are removed from activeChildren.
      handleRecentFlowTracking( flowStats );

      try
        {
        switch( flowStats.getStatus() )
          {
          case PENDING:
            //ignore if cascading has been marked as started or finished already
            activeChildren.put( flowStats, flowStats.getStatus() );
            if( app.isEngaged() || app.isFinished() )
              break;

            app.markPending();

            break;
          case STARTED:
            activeChildren.put( flowStats, flowStats.getStatus() );
            // Only the first STARTED update in the JVM can mark the app started.
            if( cascadingStartProcessed || app.isEngaged() || app.isFinished() )
              break;

            cascadingStartProcessed = true;
            app.markStarted();

            break;
          case SUBMITTED:
            activeChildren.put( flowStats, flowStats.getStatus() );
            if( app.isEngaged() || app.isFinished() )
              break;

            app.markSubmitted();

            break;
          case RUNNING:
            activeChildren.put( flowStats, flowStats.getStatus() );

            if( app.isFinished() )
              break;

            // An app already RUNNING only has its stats refreshed. Any other unfinished app
            // status, including PENDING, goes straight to running.
            if( app.getStatus() == CascadingStats.Status.RUNNING )
              {
              if( app.isEngaged() && !cascadingEndProcessed )
                app.recordStats();
              }
            else
              app.markRunning();

            break;
          case SKIPPED:
            // Finished flows leave activeChildren, so at exit the map mostly holds flows whose
            // last seen update was not a finished status.
            activeChildren.remove( flowStats );
            break;
          case SUCCESSFUL:
            activeChildren.remove( flowStats );
            break;
          case STOPPED:
            activeChildren.remove( flowStats );
            break;
          case FAILED:
            activeChildren.remove( flowStats );
            hasFailedFlow = true;
            break;
          }
        }
      catch( Exception exception )
        {
        LOG.error( "unable to update app status from flow status {}", flowStats.getStatus(), exception );
        }
      }
    }

  /**
   * Called under appStatusUpdateLock from updateAllStatusesFromFlow. For example, if flow X
   * finishes SUCCESSFUL at time 100 and flow Y's FAILED finish at time 90 arrives later,
   * mostRecentFlowStatus stays SUCCESSFUL (100 is newer) while mostRecentNonStoppedFinishedStatus
   * becomes FAILED (last reported).
   */
  public static void handleRecentFlowTracking( FlowStats flowStats )
    {
    //keep track of most recent flow status
    if( flowStats.isFinished() )
      {
      if( !flowStats.isStopped() )
        mostRecentNonStoppedFinishedStatus = flowStats.getStatus();

      if( flowStats.getFinishedTime() >= mostRecentStatsFinished )
        {
        mostRecentFlowStatus = flowStats.getStatus();
        mostRecentStatsFinished = flowStats.getFinishedTime();
        }
      }
    else
      {
      // Start times count only until some flow has finished; after that only finish times decide
      // the most recent status.
      if( mostRecentStatsFinished == 0L && flowStats.getStartTime() >= mostRecentStatsStart )
        {
        mostRecentStatsStart = flowStats.getStartTime();
        mostRecentFlowStatus = flowStats.getStatus();
        }
      }
    }

  /**
   * Needs at least one app created through getOrCreateAppStats; on an empty map iterator().next()
   * throws NoSuchElementException.
   */
  public static synchronized AppStats getFirstAppStats()
    {
    return apps.values().iterator().next();
    }

  /**
   * Picks the first matching rule in order. The first failure rule wins over everything else. For
   * the example above, mostRecentNonStoppedFinishedStatus is FAILED, so the app fails even though
   * the newest flow succeeded.
   */
  public static void processJVMExit( Throwable throwable )
    {
    synchronized( appStatusUpdateLock )
      {
      if( cascadingEndProcessed ) //already processed
        return;

      cascadingEndProcessed = true;

      AppStats app = getFirstAppStats();
      try
        {

        if( ( isFailAppOnFlowFailure && hasFailedFlow ) || mostRecentNonStoppedFinishedStatus == CascadingStats.Status.FAILED )
          moveAppToTerminalStatus( app, CascadingStats.Status.FAILED, throwable );
        else if( mostRecentFlowStatus == CascadingStats.Status.SUCCESSFUL && activeChildren.size() == 0 ) //most recent application finished successfully
          moveAppToTerminalStatus( app, CascadingStats.Status.SUCCESSFUL );
        else if( mostRecentFlowStatus == CascadingStats.Status.FAILED )
          moveAppToTerminalStatus( app, CascadingStats.Status.FAILED, throwable );
        else if( ( mostRecentFlowStatus == CascadingStats.Status.STOPPED ) || activeChildren.values().contains( CascadingStats.Status.STOPPED ) )
          moveAppToTerminalStatus( app, CascadingStats.Status.STOPPED );
        else if( activeChildren.values().size() == 0 ) //app finished while flows were running
          moveAppToTerminalStatus( app, CascadingStats.Status.SUCCESSFUL );
        else if( activeChildren.values().size() > 0 )
          {
          if( allSuccessful() )
            moveAppToTerminalStatus( app, CascadingStats.Status.SUCCESSFUL );
          else if( hasFailures() )
            {
            // For example, with failonflow off, a newest status of SUCCESSFUL and a tracked FAILED
            // child, the app is marked SUCCESSFUL.
            if( isFailAppOnFlowFailure || mostRecentFlowStatus != CascadingStats.Status.SUCCESSFUL )
              moveAppToTerminalStatus( app, CascadingStats.Status.FAILED, throwable );
            else
              moveAppToTerminalStatus( app, CascadingStats.Status.SUCCESSFUL ); //if mostRecentFlowStats was Successful don't mark as failed this might of happened during a shutdown process from any thread exception
            }
          else if( isValidStoppedState() )
            moveAppToTerminalStatus( app, CascadingStats.Status.STOPPED );
          else if( hasPending() && isFailAppOnFlowPending )
            moveAppToTerminalStatus( app, CascadingStats.Status.FAILED );
          else //if pending is ok
            moveAppToTerminalStatus( app, CascadingStats.Status.SUCCESSFUL );
          }
        else
          LOG.error( "unable to determine final status. active children: {}", activeChildren.values() );
        }
      catch( Exception exception )
        {
        LOG.error( "unable to set final app status", exception );
        }
      }
    }

  /**
   * Returns true for an empty map too, and treats SKIPPED as success.
   */
  private static boolean allSuccessful()
    {
    for( CascadingStats.Status status : activeChildren.values() )
      {
      if( CascadingStats.Status.SUCCESSFUL.equals( status ) || CascadingStats.Status.SKIPPED.equals( status ) )
        continue;
      return false;
      }

    return true;
    }

  /**
   * True only when at least one child is STOPPED and none is FAILED.
   */
  private static boolean isValidStoppedState()
    {
    if( hasStopped() )
      {
      for( CascadingStats.Status status : activeChildren.values() )
        {
        if( CascadingStats.Status.FAILED.equals( status ) )
          return false;
        }

      return true;
      }

    return false;
    }

  private static boolean hasFailures()
    {
    return activeChildren.values().contains( CascadingStats.Status.FAILED );
    }

  private static boolean hasPending()
    {
    return activeChildren.values().contains( CascadingStats.Status.PENDING );
    }

  private static boolean hasStopped()
    {
    return activeChildren.values().contains( CascadingStats.Status.STOPPED );
    }

  protected static void moveAppToTerminalStatus( AppStats app, CascadingStats.Status status )
    {
    moveAppToTerminalStatus( app, status, null );
    }

  /**
   * A still-PENDING app is first walked through started and running, so the terminal mark follows
   * an engaged state. An app that has already finished is left alone, so the first terminal status
   * wins. Only SUCCESSFUL, STOPPED and FAILED are accepted; any other status throws
   * DrivenException, which processJVMExit catches and logs.
   */
  protected static void moveAppToTerminalStatus( AppStats app, CascadingStats.Status status, Throwable throwable )
    {
    if( app.getStatus() == CascadingStats.Status.PENDING )
      app.markStartedThenRunning();

    if( app.isFinished() )
      {
      LOG.debug( "move to terminal status called when app already has status {}", app.getStatus() );
      return;
      }

    switch( status )
      {
      case SUCCESSFUL:
        if( !app.isSuccessful() )
          app.markSuccessful();
        break;
      case STOPPED:
        if( !app.isStopped() )
          app.markStopped();
        break;
      case FAILED:
        if( !app.isFailed() )
          app.markFailed( throwable );
        break;
      default:
        throw new DrivenException( "can not move to a terminal status of: " + status.name() );
      }
    }

  /**
   * The steps run in order: set the failure flag, fold this flow's finished diagnostics into its
   * app, notify the stats serializer, update the app status, then drop the flow ID from the bound
   * set.
   */
  public void processFlowEnd( Flow flow )
    {
    FlowStats flowStats = flow.getFlowStats();

    if( flowStats.isFailed() )
      hasFailedFlow = true; //don't trigger on completion of Stopped flows

    // Returns null for some flows, in which case nothing is folded into the app.
    DiagnosticStats finishedFlowStats = HadoopFlowStatsSerializer.getActiveFlowStats( flowStats );
    if( finishedFlowStats != null ) //flow stats object may be null
      getOrCreateAppStats( flowStats, this ).putFinishedFlowStats( finishedFlowStats );

    Cascading2FlowStatsSerializer.notifyFlowFinished( flowStats );

    // Returns the same AppStats as above, since apps are keyed by app ID.
    AppStats app = getOrCreateAppStats( flowStats, this );
    updateAllStatusesFromFlow( app, flowStats );

    //flow with bound listeners has been finished, remove from set
    flowsWithBoundListeners.remove( flow.getID() );
    }

  private void checkStepSliceInfoComplete( FlowStepStats flowStepStats )
    {
    //check to see if there is slice info to record for the step
    if( stepSliceInfoIncomplete.containsKey( flowStepStats.getID() ) )
      {
      Collection<FlowSliceInfo> sliceInfo = Collections.EMPTY_SET;
      synchronized( stepSliceInfoIncomplete )
        {
        FlowStepInfo curInfo = stepSliceInfoIncomplete.get( flowStepStats.getID() );

        if( curInfo != null ) //may be null if there are multiple threads for record stats
          {
          // The entry stays parked while the stats still yield no slices and the step is
          // unfinished, so the next recordStats tries again.
          sliceInfo = curInfo.getChildSliceInfoFromStats( flowStepStats );

          //remove step if fully complete or when the stepStats are finished
          if( sliceInfo.size() != 0 || flowStepStats.isFinished() )
            stepSliceInfoIncomplete.remove( flowStepStats.getID() );
          }
        }

      // Slices are recorded after the lock is released, so record runs outside
      // stepSliceInfoIncomplete's monitor.
      for( FlowSliceInfo slice : sliceInfo )
        record( slice.getID(), slice );
      }
    }

  protected void bindFlowListener( Flow flow )
    {
    // The check and the add share one lock, the same monitor the synchronized set uses internally,
    // so two threads cannot both attach a listener for one flow ID.
    synchronized( flowsWithBoundListeners )
      {
      //if flow already has a listener
      if( flowsWithBoundListeners.contains( flow.getID() ) )
        return;

      flow.addListener( new DrivenFlowListener( this ) );
      flowsWithBoundListeners.add( flow.getID() );
      }
    }

  public static synchronized AppStats getOrCreateAppStats( FlowStats flowStats, ClientState clientState )
    {
    return getOrCreateAppStats( flowStats.getAppID(), flowStats.getAppName(), clientState );
    }

  /**
   * One AppStats per app ID: the name and client state from the first call are kept, and later
   * calls with a different name get the existing object.
   */
  private static synchronized AppStats getOrCreateAppStats( String appId, String appName, ClientState clientState )
    {
    AppStats appStats = apps.get( appId );

    if( appStats == null )
      {
      appStats = new AppStats( appId, appName, clientState );
      apps.put( appId, appStats );
      }

    return appStats;
    }

  protected static synchronized void registerShutdownHook()
    {
    if( shutdownHook == null )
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
        // timeout is read when the hook runs, so it holds the value from the most recent flow
        // stats; checks happen every 1000 ms.
        blockUntilChildrenUpdated( timeout, 1000 );
        }
      };

      ShutdownUtil.addHook( shutdownHook );
      }
    }

  private static Set<CascadingStats.Status> getChildrenStates()
    {

    // Copies the distinct statuses under the lock, so the wait loop can test them without holding
    // it.
    Set<CascadingStats.Status> childStatus = new HashSet<CascadingStats.Status>( activeChildren.size() );
    synchronized( appStatusUpdateLock )
      {
      for( CascadingStats.Status status : activeChildren.values() )
        childStatus.add( status );
      }

    return childStatus;
    }

  /**
   * Method blockUntilChildrenUpdated is called from the shutdown hook and blocks until the tracked child flows
   * leave their unfinished states, then sets the final app status.
   * The timeout is taken from the cascading.stats.completion.timeout flow property.
   * Either the process will block until the application or its child flows reach a finished state or the timeout value
   * has been hit.
   * @param timeout the timeout to wait until forcing an mark of the app as finished
   * @param delay   the delay between check
   */
  private static void blockUntilChildrenUpdated( int timeout, int delay )
    {
    if( cascadingEndProcessed ) //done already
      return;

    AppStats app = getFirstAppStats();
    // An app that never became engaged gets its final status at once, without waiting.
    if( !app.isEngaged() ) //app never updated status
      {
      processJVMExit( null );
      return;
      }

    int totalSleep = 0;
    Set<CascadingStats.Status> childStatus = getChildrenStates();

    // For example, with timeout 3000 and delay 1000 there are at most three sleeps (1000, 2000,
    // 3000) before giving up. The loop ends earlier once the app finishes, the end has been
    // processed, or no child is still unfinished. An interrupted sleep adds nothing to totalSleep.
    while( !cascadingEndProcessed && !app.isFinished() && totalSleep < timeout && !Sets.intersection( childStatus, NOT_FINISHED ).isEmpty() )
      {
      try
        {
        Thread.sleep( delay );
        totalSleep += delay;
        }
      catch( InterruptedException exception )
        {
        //ignore
        }

      childStatus = getChildrenStates();
      }

    // If another thread already processed the end, this returns straight away.
    processJVMExit( null );
    }
  }
