/*
 * Tests AppStats in three ways: the app status settled when its shutdown hook runs, the summing of
 * finished flows' counters into aggregate metrics, and keeping every flow when several threads
 * manage flows at once. settle drives each flow through start, running and an end mark, passing
 * the stats to manageFlowStats after each change. It then fetches the private shutdownHook by
 * reflection and runs it. The properties map is shared by every flow built afterwards, so a
 * setting put into it applies to later flows.
 */
package driven.management.cascading3.state;

import cascading.flow.Flow;
import cascading.stats.CascadingStats.Status;
import cascading.stats.FlowStats;
import cascading.util.ShutdownUtil;

import driven.com.fasterxml.jackson.core.JsonFactory;
import driven.com.fasterxml.jackson.core.JsonGenerator;

import java.io.StringWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.*;

/** The app status settled by AppStats' shutdown hook (run here by hand; it finds the app finished at JVM exit). */
public class AppStatsTest
  {
  private Map<Object, Object> properties = new HashMap<>();

  private FlowStats flow( String name )
    {
    // Put again on every call, so clearing the map between cases never drops it.
    properties.put( AppStats.SLEEP_DELAY, "0" );
    return new Flow<Object>( name, properties, null, null, null ).getFlowStats();
    }

  /** Each flow goes through its marks, one after the other; null leaves it pending. */
  private AppStats settle( Status... ends ) throws Exception
    {
    FlowStats first = flow( "f0" );
    // The first flow both seeds AppStats and serves as flow 0 in the loop.
    AppStats app = new AppStats( first, null );

    for( int i = 0; i < ends.length; i++ )
      {
      FlowStats flowStats = i == 0 ? first : flow( "f" + i );
      // Handed over before any mark, so a flow left pending is still known to the app.
      app.manageFlowStats( flowStats );

      if( ends[ i ] == null )
        continue;

      flowStats.markStartedThenRunning();
      app.manageFlowStats( flowStats );
      assertEquals( Status.RUNNING, app.getStatus() );

      if( ends[ i ] == Status.FAILED )
        flowStats.markFailed( new RuntimeException( "boom " + i ) );
      else if( ends[ i ] == Status.STOPPED )
        flowStats.markStopped();
      else
        flowStats.markSuccessful();

      app.manageFlowStats( flowStats );
      }

    ShutdownUtil.Hook hook = hook( app );
    // The hook must be registered at SERVICE_CONSUMER priority.
    assertEquals( ShutdownUtil.Hook.Priority.SERVICE_CONSUMER, hook.priority() );
    hook.execute();

    return app;
    }

  private static ShutdownUtil.Hook hook( AppStats app ) throws Exception
    {
    // Read by reflection because the field is private.
    Field field = AppStats.class.getDeclaredField( "shutdownHook" );
    field.setAccessible( true );
    return (ShutdownUtil.Hook) field.get( app );
    }

  @Test
  public void finalStatus() throws Exception
    {
    assertEquals( Status.SUCCESSFUL, settle( Status.SUCCESSFUL, Status.SUCCESSFUL ).getStatus() );

    // lenient by default: the last flow to finish decides
    assertEquals( Status.SUCCESSFUL, settle( Status.FAILED, Status.SUCCESSFUL ).getStatus() );
    // The failed flow finishes last, so the app fails and keeps that flow's exception, boom 1.
    AppStats app = settle( Status.SUCCESSFUL, Status.FAILED );
    assertEquals( Status.FAILED, app.getStatus() );
    assertEquals( "boom 1", app.getThrowable().getMessage() );

    // With this flag the first failure decides even though a later flow succeeds, so the throwable
    // is boom 0.
    properties.put( AppStats.CONF_MARK_APP_FAILED_IF_ANY_FLOW_FAILS, "true" );
    app = settle( Status.FAILED, Status.SUCCESSFUL );
    assertEquals( Status.FAILED, app.getStatus() );
    assertEquals( "boom 0", app.getThrowable().getMessage() );

    properties.clear();
    // A final stop leaves STOPPED, while a failure after an earlier stop leaves FAILED.
    assertEquals( Status.STOPPED, settle( Status.SUCCESSFUL, Status.STOPPED ).getStatus() );
    assertEquals( Status.FAILED, settle( Status.STOPPED, Status.FAILED ).getStatus() );

    // a flow still pending at the end fails the app only with failonpending
    assertEquals( Status.SUCCESSFUL, settle( Status.SUCCESSFUL, null ).getStatus() );
    properties.put( AppStats.CONF_MARK_APP_FAILED_IF_ANY_FLOW_PENDING, "true" );
    // With the pending flag set, the same sequence that succeeded just above now fails.
    assertEquals( Status.FAILED, settle( Status.SUCCESSFUL, null ).getStatus() );
    }

  /** The counters of every finished flow are summed into the app's. */
  @Test
  public void finishedFlowCountersSum() throws Exception
    {
    // The seed f0 is never marked. The loop builds three more flows, each reading 15 tuples, so
    // the sum is 3 × 15 = 45.
    AppStats app = new AppStats( flow( "f0" ), null );

    for( int i = 0; i < 3; i++ )
      {
      FlowStats flowStats = flow( "f" + i );
      flowStats.setCounterValue( "cascading.flow.SliceCounters", "Tuples_Read", 15 );
      flowStats.markStartedThenRunning();
      flowStats.markSuccessful();
      app.manageFlowStats( flowStats );
      }

    StringWriter writer = new StringWriter();
    JsonGenerator generator = new JsonFactory().createGenerator( writer );
    generator.writeStartObject();
    // Metrics are written under their alias, tuplesRead, rather than the raw counter group and
    // name.
    app.getAggregateMetrics().writeAliasedMetrics( generator );
    generator.writeEndObject();
    generator.close();
    assertEquals( "{\"tuplesRead\":45}", writer.toString() );
    }
  
  /** Flows of one app reporting at once from their own threads, while the shutdown hook reads their statuses, are all kept. */
  @Test
  public void flowsReportingAtOnceAreAllKept() throws Exception
    {
    FlowStats first = flow( "f" );
    AppStats app = new AppStats( first, null );
    // The first flow is running and managed before the threads start.
    first.markStartedThenRunning();
    app.manageFlowStats( first );
    List<Thread> threads = new ArrayList<>();

    for( int t = 0; t < 2; t++ )
      {
      List<FlowStats> flows = new ArrayList<>();

      // 20000 flows per thread are built before any thread starts, so only manageFlowStats runs
      // concurrently.
      for( int i = 0; i < 20000; i++ )
        flows.add( flow( "f" + t + "-" + i ) );

      threads.add( new Thread( () -> flows.forEach( app::manageFlowStats ) ) );
      }

    threads.forEach( Thread::start );

    // The hook runs ten times while both threads are adding flows, so statuses are read during
    // concurrent updates.
    for( int i = 0; i < 10; i++ )
      hook( app ).execute();

    for( Thread thread : threads )
      thread.join();

    // 1 + 2 × 20000 = 40001: the first flow plus every flow from both threads, with none lost or
    // doubled.
    assertEquals( 40001, app.getChildren().size() );
    }
  }
