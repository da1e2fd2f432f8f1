/*
 * Checks DrivenClientState's app bookkeeping through Flow objects whose stats are driven by hand,
 * each with a DrivenFlowListener attached. finalStatus ends a series of flows as given, runs
 * processJVMExit and reads the first app's status. That status is checked under default and
 * non-default settings. Other tests run two apps in one JVM, and put a flow's end or a stats
 * recording on a second thread. Those threads race against the private wait method or an app
 * status update, and the test fails if any thread is still alive after five seconds. Each scenario
 * first resets DrivenClientState's static fields by reflection, because its bookkeeping lives
 * there.
 */
package driven.management.cascading2.state;

import cascading.flow.Flow;
import cascading.property.AppProps;
import cascading.stats.CascadingStats.Status;
import cascading.stats.FlowStats;

import driven.management.cascading2.json.Cascading2JsonSerialization;
import driven.management.protocol.ProtocolConfigProvider;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;

import static driven.management.cascading2.state.DrivenClientState.CONF_MARK_APP_FAILED_IF_ANY_FLOW_FAILS;
import static driven.management.cascading2.state.DrivenClientState.CONF_MARK_APP_FAILED_IF_ANY_FLOW_PENDING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** The app's final status at JVM exit and its finished flow stats, from flows ending one after another or on other threads. */
public class DrivenClientStateTest
  {
  @Test
  public void lastFlowsDecideByDefault() throws Exception
    {
    assertEquals( Status.SUCCESSFUL, finalStatus( null, Status.SUCCESSFUL ) );
    // the last non-stopped flow failed
    assertEquals( Status.FAILED, finalStatus( null, Status.FAILED, Status.STOPPED ) );
    // A final stop after a success leaves the app STOPPED.
    assertEquals( Status.STOPPED, finalStatus( null, Status.SUCCESSFUL, Status.STOPPED ) );
    // A later success outweighs an earlier failure.
    assertEquals( Status.SUCCESSFUL, finalStatus( null, Status.FAILED, Status.SUCCESSFUL ) );
    // A flow left pending does not count against the app by default.
    assertEquals( Status.SUCCESSFUL, finalStatus( null, Status.SUCCESSFUL, Status.PENDING ) );
    }

  @Test
  public void settingsFailTheAppOnAnyFailedOrPendingFlow() throws Exception
    {
    // With the setting, an earlier failure wins over a later success, and a flow left pending
    // fails the app.
    assertEquals( Status.FAILED, finalStatus( CONF_MARK_APP_FAILED_IF_ANY_FLOW_FAILS, Status.FAILED, Status.SUCCESSFUL ) );
    assertEquals( Status.FAILED, finalStatus( CONF_MARK_APP_FAILED_IF_ANY_FLOW_PENDING, Status.SUCCESSFUL, Status.PENDING ) );
    }

  /** Two apps in one JVM: each app's stats count only its own finished flows. */
  @Test
  public void finishedFlowsStayWithTheirApp() throws Exception
    {
    resetStatics();
    DrivenClientState state = new DrivenClientState();
    Cascading2JsonSerialization serialization = new Cascading2JsonSerialization( new ProtocolConfigProvider(), false );
    List<FlowStats> flows = new ArrayList<FlowStats>();

    // app-b appears twice, so two finished flows are expected for app-b and one for app-a.
    for( String appId : new String[]{"app-a", "app-b", "app-b"} )
      {
      Map<Object, Object> properties = new HashMap<Object, Object>();
      AppProps.setApplicationID( properties, appId );
      Flow flow = new Flow( "flow", properties, null, null, state );
      flow.addListener( new DrivenFlowListener( state ) );
      FlowStats stats = flow.getFlowStats();
      stats.markStartedThenRunning();
      // as the document service does with the stats recorded
      serialization.write( stats );
      stats.markSuccessful();
      flows.add( stats );
      }

    // The app stats are looked up from a flow's stats; the counts show that one app's finished
    // flows are not added to the other's.
    assertEquals( 1, DrivenClientState.getOrCreateAppStats( flows.get( 0 ), state ).getFinishedFlowStats().getFlowCount() );
    assertEquals( 2, DrivenClientState.getOrCreateAppStats( flows.get( 1 ), state ).getFinishedFlowStats().getFlowCount() );
    }

  /** A flow ending on another thread while the shutdown hook waits: both get through and the app ends successful. */
  @Test
  public void flowEndDuringShutdownWait() throws Exception
    {
    resetStatics();
    DrivenClientState state = new DrivenClientState();
    Flow flow = new Flow( "flow", new HashMap<Object, Object>(), null, null, state );
    flow.addListener( new DrivenFlowListener( state ) );
    FlowStats stats = flow.getFlowStats();
    stats.markStartedThenRunning();

    // Private, so it is reached by reflection and called statically with two int arguments on its
    // own thread.
    Method hookWait = DrivenClientState.class.getDeclaredMethod( "blockUntilChildrenUpdated", int.class, int.class );
    hookWait.setAccessible( true );
    Thread hook = daemon( () -> hookWait.invoke( null, 3000, 1000 ) );

    // Waits until the hook thread sleeps in a timed wait, so the flow ends while the hook is
    // waiting rather than before it starts.
    while( hook.isAlive() && hook.getState() != Thread.State.TIMED_WAITING )
      Thread.sleep( 10 );

    Thread end = daemon( () ->
    {
    stats.markSuccessful();
    return null;
    } );

    // Both threads must finish, and the app must end SUCCESSFUL.
    assertEnds( hook, end );
    assertEquals( Status.SUCCESSFUL, DrivenClientState.getFirstAppStats().getStatus() );
    }

  /** Stats recorded on one thread while another updates the app from the same flow: neither waits for good. */
  @Test
  public void recordStatsBesideStatusUpdate() throws Exception
    {
    resetStatics();
    DrivenClientState state = new DrivenClientState();
    FlowStats stats = new Flow( "flow", new HashMap<Object, Object>(), null, null, state ).getFlowStats();
    stats.markStartedThenRunning();
    AppStats app = DrivenClientState.getOrCreateAppStats( stats, state );
    Thread recording, updating;

    // holds the app look-up, so the recording thread waits there with the status lock taken
    synchronized( DrivenClientState.class )
      {
      recording = daemon( () ->
      {
      state.recordStats( stats );
      return null;
      } );
      // Waiting for BLOCKED makes sure each thread has reached a lock before the class lock is
      // released, so the two contend at the same moment.
      awaitBlocked( recording );

      updating = daemon( () ->
      {
      state.updateAllStatusesFromFlow( app, stats );
      return null;
      } );
      awaitBlocked( updating );
      }

    // If the two threads wait on each other's locks, join times out and the test reports a
    // deadlock.
    assertEnds( recording, updating );
    }

  /**
   * Daemon threads, so a stuck one cannot keep the JVM running after the test ends; checked
   * exceptions are rethrown unchecked on that thread, where they do not fail the test.
   */
  private static Thread daemon( Callable<?> work )
    {
    Thread thread = new Thread( () ->
    {
    try
      {
      work.call();
      }
    catch( Exception exception )
      {
      throw new RuntimeException( exception );
      }
    } );

    thread.setDaemon( true );
    thread.start();

    return thread;
    }

  /**
   * Polls every 10 ms with no time limit and returns once the thread is blocked on a monitor or
   * has ended.
   */
  private static void awaitBlocked( Thread thread ) throws InterruptedException
    {
    while( thread.isAlive() && thread.getState() != Thread.State.BLOCKED )
      Thread.sleep( 10 );
    }

  /**
   * Joins each thread in turn for up to five seconds; a thread still alive after that is taken as
   * deadlocked.
   */
  private static void assertEnds( Thread... threads ) throws InterruptedException
    {
    for( Thread thread : threads )
      {
      thread.join( 5000 );
      assertFalse( "deadlocked", thread.isAlive() );
      }
    }

  /** Runs each flow to its end (PENDING: left pending) as the host does, then ends the JVM. */
  private static Status finalStatus( String setting, Status... flowEnds ) throws Exception
    {
    resetStatics();
    DrivenClientState state = new DrivenClientState();
    Map<Object, Object> settings = new HashMap<Object, Object>();

    // Only the one named setting is set to "true"; with null, the defaults apply.
    if( setting != null )
      settings.put( setting, "true" );

    state.setProperties( settings );

    for( Status end : flowEnds )
      {
      Flow flow = new Flow( "flow", new HashMap<Object, Object>(), null, null, state );
      flow.addListener( new DrivenFlowListener( state ) );
      FlowStats stats = flow.getFlowStats();

      // A pending flow is never started; it is only marked pending.
      if( end == Status.PENDING )
        {
        stats.markPending();
        continue;
        }

      stats.markStartedThenRunning();

      if( end == Status.SUCCESSFUL )
        stats.markSuccessful();
      else if( end == Status.FAILED )
        stats.markFailed( new RuntimeException( "flow failed" ) );
      else
        stats.markStopped();
      }

    // Runs the JVM-exit processing in place, so the resulting app status can be read right after.
    DrivenClientState.processJVMExit( null );

    return DrivenClientState.getFirstAppStats().getStatus();
    }

  /**
   * Clears every static map and collection, sets Boolean fields to false except
   * enableNodeRecording, which becomes true, sets Long fields to 0 and Status fields to PENDING.
   * NOT_FINISHED is skipped, and fields holding null or any other type keep their value.
   */
  private static void resetStatics() throws Exception
    {
    for( Field field : DrivenClientState.class.getDeclaredFields() )
      {
      if( !Modifier.isStatic( field.getModifiers() ) || field.getName().equals( "NOT_FINISHED" ) )
        continue;

      field.setAccessible( true );
      Object value = field.get( null );

      if( value instanceof Map )
        ( (Map) value ).clear();
      else if( value instanceof Collection )
        ( (Collection) value ).clear();
      else if( value instanceof Boolean )
        field.set( null, field.getName().equals( "enableNodeRecording" ) );
      else if( value instanceof Long )
        field.set( null, 0L );
      else if( value instanceof Status )
        field.set( null, Status.PENDING );
      }
    }
  }
