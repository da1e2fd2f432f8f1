/*
 * Records Cascading 3 stats and descriptive info through the base client state's record method.
 * Flow stats are first routed to an AppStats looked up by app ID in a static map and created on
 * first sight. All flows of one app, from every instance of this class, therefore feed one app
 * status. Node stats record their child stats before being recorded. Cascades, flows, steps and
 * nodes are turned into info objects by a Cascading 3 info factory, and steps and nodes also
 * record their nested node or slice info. Each failure is caught and handed to a rate-limited
 * logger instead of being thrown.
 */
package driven.management.cascading3.state;

import cascading.cascade.Cascade;
import cascading.flow.Flow;
import cascading.flow.FlowNode;
import cascading.flow.FlowStep;
import cascading.management.state.ClientState;
import cascading.stats.CascadingStats;
import cascading.stats.FlowNodeStats;
import cascading.stats.FlowStats;
import cascading.util.Version;

import driven.management.cascading.info.AppInfo;
import driven.management.cascading.info.CascadeInfo;
import driven.management.cascading.info.FlowInfo;
import driven.management.cascading.info.FlowNodeInfo;
import driven.management.cascading.info.FlowSliceInfo;
import driven.management.cascading.info.FlowStepInfo;
import driven.management.cascading.info.InfoFactory;
import driven.management.cascading3.info.Cascading3FlowNodeInfo;
import driven.management.cascading3.info.Cascading3InfoFactory;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Client state that records Cascading 3 stats and info, aggregating flow stats per app. */
public class DrivenClientState extends ClientState
  {
  private static final Logger LOG = LoggerFactory.getLogger( DrivenClientState.class );
  /**
   * Holds one AppStats per app ID, shared by all instances; entries are never removed. Access goes
   * through the class lock in getOrCreateAppStats.
   */
  static Map<String, AppStats> apps;
  /**
   * Counts every failure handled so far, updated only under the class lock in handleThrowable.
   */
  static long printedError;

  static
    {
    apps = new HashMap<>();
    printedError = 0;
    }

  public static void configure( Map<Object, Object> properties )
    {
    // Stores this class's name in the given properties under the state service class-name key.
    properties.put( "cascading3.management.state.service.classname", DrivenClientState.class.getName() );
    }

  final InfoFactory infoFactory = new Cascading3InfoFactory();

  /**
   * Class-level locking lets two threads reporting the first flow of one app share a single
   * AppStats, rather than each building one and registering its own shutdown hook.
   */
  private static synchronized AppStats getOrCreateAppStats( FlowStats flowStats, ClientState clientState )
    {
    AppStats appStats = apps.get( flowStats.getAppID() );
    if( appStats == null )
      {
      appStats = new AppStats( flowStats, clientState );
      apps.put( flowStats.getAppID(), appStats );
      }

    return appStats;
    }

  @Override
  public void recordStats( CascadingStats stats )
    {
    try
      {
      // The two type checks are independent, and the stats are recorded afterwards whatever their
      // type.
      if( stats instanceof FlowStats)
        {
        FlowStats flowStats = (FlowStats) stats;
        AppStats appStats = getOrCreateAppStats( flowStats, this );
        appStats.manageFlowStats( flowStats );
        }
      if( stats instanceof FlowNodeStats)
        {
        FlowNodeStats flowNodeStats = (FlowNodeStats) stats;
        flowNodeStats.recordChildStats();
        }

      record( stats.getID(), stats );
      }
    catch( Throwable throwable )
      {
      handleThrowable( throwable, stats );
      }
    }

  @Override
  public void recordCascade( Cascade cascade )
    {
    try
      {
      CascadeInfo cascadeInfo = infoFactory.createCascadeInfo( cascade.getName(), cascade.getID(), cascade.getTags(), cascade.getFlows() );
      record( cascadeInfo.getID(), cascadeInfo );
      }
    catch( Throwable throwable )
      {
      handleThrowable( throwable, cascade );
      }
    }

  @Override
  public void recordFlow( Flow flow )
    {
    try
      {
      FlowInfo flowInfo = infoFactory.createFlowInfo( flow );
      record( flowInfo.getID(), flowInfo );
      AppInfo appInfo = flowInfo.getAppInfo();
      // The flow's app info is recorded again for every flow recorded.
      record( appInfo.getID(), appInfo );
      }
    catch( Throwable throwable )
      {
      handleThrowable( throwable, flow );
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

      Collection<FlowNodeInfo> nodes = flowStepInfo.getChildNodeInfo();
      for( FlowNodeInfo nodeInfo : nodes )
        record( nodeInfo.getID(), nodeInfo );
      }
    catch( Throwable throwable )
      {
      handleThrowable( throwable, flowStep );
      }
    }

  public void recordFlowNode( FlowNode flowNode )
    {
    try
      {
      String appId = flowNode.getFlowStep().getFlow().getFlowStats().getAppID();
      // The cast expects the Cascading 3 factory's own node info type; any other type raises
      // ClassCastException, which handleThrowable reports.
      Cascading3FlowNodeInfo flowNodeInfo = (Cascading3FlowNodeInfo) infoFactory.createFlowNodeInfo( appId, flowNode.getFlowStep(), flowNode );
      record( flowNodeInfo.getID(), flowNodeInfo );

      Collection<FlowSliceInfo> slices = flowNodeInfo.getChildSliceInfo();
      if ( slices.size() == 0 )
        LOG.debug( "no slice info found when when recording flow node info: {}", flowNodeInfo.getID() );

      for( FlowSliceInfo sliceInfo : slices )
        record( sliceInfo.getID(), sliceInfo );
      }
    catch( Throwable throwable )
      {
      handleThrowable( throwable, flowNode );
      }
    }

  private static synchronized void handleThrowable( Throwable throwable, Object object )
    {
    try
      {
      // With counts 0, 10 and 20, the failure is logged, while counts 1 to 9 are skipped; the
      // finally block increments the count even when logging is skipped or throws.
      if( printedError % 10 != 0 ) // log the first failure and every tenth after it
        return;
      String typeName = object != null ? object.getClass().getSimpleName() : "null";
      String throwableMessage = throwable.getMessage() != null ? throwable.getMessage() : throwable.getClass().getSimpleName();
      String releaseFull = Version.getReleaseFull();
      LOG.error( "Driven plugin is configured, but failed to serialize and record state data on server," +
        " please verify at least Cascading 3.0.2 is in use, Cascading version found in CLASSPATH: {}. : {}",
        releaseFull, throwableMessage );
      // With one placeholder and the throwable as the final argument, SLF4J logs its stack trace.
      LOG.debug( "failed to record: {}, stacktrace:", typeName, throwable );
      }
    finally
      {
      printedError += 1;
      }
    }
  }
