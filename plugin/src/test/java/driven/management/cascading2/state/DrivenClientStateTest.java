package driven.management.cascading2.state;

import cascading.flow.Flow;
import cascading.stats.CascadingStats.Status;
import cascading.stats.FlowStats;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import static driven.management.cascading2.state.DrivenClientState.CONF_MARK_APP_FAILED_IF_ANY_FLOW_FAILS;
import static driven.management.cascading2.state.DrivenClientState.CONF_MARK_APP_FAILED_IF_ANY_FLOW_PENDING;
import static org.junit.Assert.assertEquals;

/** The app's final status at JVM exit, from the flows of one app ending one after another. */
public class DrivenClientStateTest
  {
  @Test
  public void lastFlowsDecideByDefault() throws Exception
    {
    assertEquals( Status.SUCCESSFUL, finalStatus( null, Status.SUCCESSFUL ) );
    // the last non-stopped flow failed
    assertEquals( Status.FAILED, finalStatus( null, Status.FAILED, Status.STOPPED ) );
    assertEquals( Status.STOPPED, finalStatus( null, Status.SUCCESSFUL, Status.STOPPED ) );
    assertEquals( Status.SUCCESSFUL, finalStatus( null, Status.FAILED, Status.SUCCESSFUL ) );
    assertEquals( Status.SUCCESSFUL, finalStatus( null, Status.SUCCESSFUL, Status.PENDING ) );
    }

  @Test
  public void settingsFailTheAppOnAnyFailedOrPendingFlow() throws Exception
    {
    assertEquals( Status.FAILED, finalStatus( CONF_MARK_APP_FAILED_IF_ANY_FLOW_FAILS, Status.FAILED, Status.SUCCESSFUL ) );
    assertEquals( Status.FAILED, finalStatus( CONF_MARK_APP_FAILED_IF_ANY_FLOW_PENDING, Status.SUCCESSFUL, Status.PENDING ) );
    }

  /** Runs each flow to its end (PENDING: left pending) as the host does, then ends the JVM. */
  private static Status finalStatus( String setting, Status... flowEnds ) throws Exception
    {
    resetStatics();
    DrivenClientState state = new DrivenClientState();
    Map<Object, Object> settings = new HashMap<Object, Object>();

    if( setting != null )
      settings.put( setting, "true" );

    state.setProperties( settings );

    for( Status end : flowEnds )
      {
      Flow flow = new Flow( "flow", new HashMap<Object, Object>(), null, null, state );
      flow.addListener( new DrivenFlowListener( state ) );
      FlowStats stats = flow.getFlowStats();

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

    DrivenClientState.processJVMExit( null );

    return DrivenClientState.getFirstAppStats().getStatus();
    }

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
