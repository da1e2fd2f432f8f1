package driven.management.rest;

import cascading.property.AppProps;
import cascading.stats.CascadingStats.Status;
import cascading.stats.FlowSliceStats;
import cascading.stats.hadoop.HadoopSliceStats;

import driven.management.cascading.info.AppInfo;
import driven.management.protocol.MessagingProtocol;
import driven.management.protocol.ProtocolPluginAction;
import driven.server.DocumentServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import static driven.management.protocol.ProtocolPluginAction.*;
import static org.junit.Assert.*;

/** The server's plug-in actions and the protocol settings. */
public class ProtocolSettingsTest extends ServiceTestSupport
  {
  final List<ProtocolPluginAction> actions = new ArrayList<>();

  /** Records the action; fail is not passed on, as it would end the JVM. */
  class Service extends driven.management.cascading3.rest.DrivenDocumentService
    {
    @Override
    public void handleProtocolAction( ProtocolPluginAction action )
      {
      actions.add( action );

      if( action != fail )
        super.handleProtocolAction( action );
      }
    }

  /** A server tolerating the protocol version gives upgrade and the link; one rejecting it gives fail and no link. */
  @Test
  public void serverVerdictGivesAction() throws Exception
    {
    server.stop();
    server = DocumentServer.start( 0, folder.newFolder(), List.of( "0.0" ), List.of( MessagingProtocol.VERSION ) );
    start( new Service(), server.getURL() );

    assertEquals( List.of( upgrade ), actions );
    assertEquals( server.getURL() + "/driven/" + APP_ID, System.getProperty( LINK ) );

    System.clearProperty( LINK );
    server.stop();
    server = DocumentServer.start( 0, folder.newFolder(), List.of( "0.0" ), null );
    start( new Service(), server.getURL() );

    assertEquals( List.of( upgrade, fail ), actions );
    assertNull( System.getProperty( LINK ) );
    }

  /** State-change-only sends a repeated slice status once; slice suppression drops slices but not the app. */
  @Test
  public void sliceSettings()
    {
    props.put( MessagingProtocol.SLICE_STATE_CHANGE_ONLY, "true" );
    DrivenDocumentService service = start( new Service(), server.getURL() );
    List<String> sent = new ArrayList<>();
    DrivenDocumentService.addServiceListener( ( type, name, object ) -> sent.add( name ) );

    FlowSliceStats slice = new FlowSliceStats( "s1", HadoopSliceStats.Kind.MAPPER, "job", "task" );
    slice.setStatus( Status.RUNNING );
    service.put( "s1", slice );
    service.put( "s1", slice );
    slice.setStatus( Status.SUCCESSFUL );
    service.put( "s1", slice );
    assertEquals( List.of( "s1", "s1" ), sent );

    props.put( MessagingProtocol.SLICE_SUPPRESS, "true" );
    service.setProperties( props );
    slice.setStatus( Status.FAILED );
    service.put( "s1", slice );
    service.put( APP_ID, new AppInfo( props ) );
    assertEquals( List.of( "s1", "s1", APP_ID ), sent );
    }

  /** Command suppression leaves the command out of the app document; default tags join the app's tags. */
  @Test
  public void commandAndTagSettings() throws Exception
    {
    AppProps.addApplicationTag( props, "mine" );
    DrivenDocumentService service = start( new Service(), server.getURL() );
    service.put( APP_ID, new AppInfo( props ) );
    service.flush();

    props.put( MessagingProtocol.COMMAND_SUPPRESS, "true" );
    props.put( MessagingProtocol.TAGS, "t1,mine" );
    service.setProperties( props );
    service.put( APP_ID, new AppInfo( props ) );
    service.flush();

    List<Map<String, Object>> items = server.readItems( APP_ID );
    Map before = value( items.get( 0 ) ), after = value( items.get( 1 ) );
    assertNotNull( before.get( "command" ) );
    assertEquals( "mine", before.get( "tags" ) );
    assertFalse( after.containsKey( "command" ) );
    assertEquals( "mine,t1", after.get( "tags" ) );
    }
  }
