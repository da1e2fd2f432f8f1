package driven.management.rest;

import driven.management.cascading.info.AppInfo;
import driven.management.util.VersionUtil;
import driven.server.DocumentServer;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.*;

/** Starting the document service against the server stand-in. */
public class DocumentServiceStartTest extends ServiceTestSupport
  {
  /** Fails over from a closed port to the server, sets and writes the app link, and the put reaches the server. */
  @Test
  public void cascading3ServiceUploadsThroughSecondHost() throws Exception
    {
    File linkFile = folder.newFile();
    System.setProperty( DrivenDocumentService.DOCUMENT_SERVICE_APP_LINK_FILE, linkFile.getPath() );

    try
      {
      DrivenDocumentService service = start( new driven.management.cascading3.rest.DrivenDocumentService(), "localhost:" + closedPort() + ",localhost:" + server.getPort() );

      assertTrue( service.isEnabled() );
      String link = server.getURL() + "/driven/" + APP_ID;
      assertEquals( link, System.getProperty( LINK ) );
      assertEquals( link, new String( Files.readAllBytes( linkFile.toPath() ) ) );

      service.put( APP_ID, new AppInfo( props ) );
      assertTrue( service.flush() );

      List<Map<String, Object>> items = server.readItems( APP_ID );
      assertEquals( 1, items.size() );
      assertEquals( "Info", items.get( 0 ).get( "type" ) );
      assertEquals( VersionUtil.getPluginVersion(), items.get( 0 ).get( "pluginVersion" ) );
      assertEquals( "demo", value( items.get( 0 ) ).get( "name" ) );
      }
    finally
      {
      System.clearProperty( DrivenDocumentService.DOCUMENT_SERVICE_APP_LINK_FILE );
      }
    }

  /** The Cascading 2 service: disabled by the property, or by no server answering; puts are then no-ops. */
  @Test
  public void cascading2ServiceDisabledOrUnreachable() throws Exception
    {
    props.put( DrivenDocumentService.DOCUMENT_SERVICE_DISABLED_PROPERTY, "true" );
    DrivenDocumentService disabled = start( new driven.management.cascading2.rest.DrivenDocumentService(), server.getURL() );
    disabled.put( APP_ID, new AppInfo( props ) );

    assertFalse( disabled.isEnabled() );
    assertTrue( disabled.buffer.isStopped() );
    assertTrue( server.readAllItems().isEmpty() );

    props.remove( DrivenDocumentService.DOCUMENT_SERVICE_DISABLED_PROPERTY );
    DrivenDocumentService unreachable = start( new driven.management.cascading2.rest.DrivenDocumentService(), "localhost:" + closedPort() );
    unreachable.put( APP_ID, new AppInfo( props ) );

    assertFalse( unreachable.isEnabled() );
    assertEquals( 0, unreachable.buffer.buffered() );
    assertNull( System.getProperty( LINK ) );
    }

  /** At stop, a failed upload is tried again within the completion timeout, so a server back on its port gets the item. */
  @Test
  public void stopRetriesFlushWithinTimeout() throws Exception
    {
    DrivenDocumentService service = start( new driven.management.cascading3.rest.DrivenDocumentService(), server.getURL() );
    service.put( APP_ID, new AppInfo( props ) );
    server.stop();

    Thread restart = new Thread( () ->
    {
    try
      {
      Thread.sleep( 300 );
      server = DocumentServer.start( server.getPort(), server.getOutputDir() );
      }
    catch( Exception exception )
      {
      throw new RuntimeException( exception );
      }
    } );
    restart.start();
    service.stopService();
    restart.join();

    assertEquals( 1, server.readItems( APP_ID ).size() );
    }
  
  /** With the server gone for good, the stop gives up at the completion timeout and leaves no flush worker running. */
  @Test
  public void stopGivesUpWithoutLeavingWorker() throws Exception
    {
    props.put( DrivenDocumentService.DOCUMENT_SERVICE_SLEEP_DELAY, "1000" );
    DrivenDocumentService service = start( new driven.management.cascading3.rest.DrivenDocumentService(), server.getURL() );
    service.put( APP_ID, new AppInfo( props ) );
    server.stop();
    service.stopService();

    for( Thread thread : Thread.getAllStackTraces().keySet() )
      {
      if( !thread.getName().startsWith( "pool-" ) )
        continue;

      thread.join( 2000 );
      assertFalse( thread.getName(), thread.isAlive() );
      }
    }
  }
