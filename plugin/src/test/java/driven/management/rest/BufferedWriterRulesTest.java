package driven.management.rest;

import driven.com.fasterxml.jackson.databind.ObjectMapper;
import driven.management.cascading.info.AppInfo;
import driven.server.DocumentServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.*;

/** The rules of the upload pipeline, on the service's BufferedWriter and the server stand-in. */
public class BufferedWriterRulesTest extends ServiceTestSupport
  {
  static PutItem item( String key, long timestamp, String value )
    {
    return PutItem.create( "v", "p", timestamp, "t", key, APP_ID, "scope", null, value );
    }

  BufferedWriter startBuffer()
    {
    return start( new driven.management.cascading3.rest.DrivenDocumentService(), server.getURL() ).buffer;
    }

  static long retryMillis( BufferedWriter buffer ) throws Exception
    {
    Field field = BufferedWriter.class.getDeclaredField( "retryMillis" );
    field.setAccessible( true );
    return field.getLong( buffer );
    }

  static List<Object> keys( List<Map<String, Object>> items )
    {
    List<Object> keys = new ArrayList<>();
    items.forEach( item -> keys.add( item.get( "key" ) ) );
    return keys;
    }

  /** An older item never replaces a newer one of its key; the batch goes out sorted by time. */
  @Test
  public void newestPerKeySentInTimeOrder() throws Exception
    {
    BufferedWriter buffer = startBuffer();
    buffer.put( item( "a", 200, "new" ) );
    buffer.put( item( "b", 300, "b" ) );
    buffer.put( item( "c", 100, "c" ) );
    buffer.put( item( "a", 50, "old" ) );
    assertTrue( buffer.flush() );

    List<Map<String, Object>> items = server.readAllItems();
    assertEquals( List.of( "c", "a", "b" ), keys( items ) );
    assertEquals( "new", items.get( 1 ).get( "value" ) );
    }

  /** The delay doubles per failed upload up to its cap; the batch is retried, and a success resets the delay. */
  @Test
  public void backOffDoublesToCapAndResets() throws Exception
    {
    props.put( RetryRules.INITIAL_RETRY_MILLIS_PROPERTY, "100" );
    props.put( RetryRules.MAX_RETRY_MILLIS_PROPERTY, "500" );
    BufferedWriter buffer = startBuffer();
    int port = server.getPort();
    server.stop();
    buffer.put( item( "a", 1, "{}" ) );

    for( long expected : new long[]{200, 400, 500, 500} )
      {
      buffer.flush();
      assertEquals( expected, retryMillis( buffer ) );
      }

    server = DocumentServer.start( port, folder.newFolder() );
    assertTrue( buffer.flush() );
    assertEquals( 100, retryMillis( buffer ) );
    assertEquals( List.of( "a" ), keys( server.readAllItems() ) );
    }

  /** Past the backlog the batch is dropped, and an error report reaches the server on the next flush. */
  @Test
  public void backlogPurgeReportsError() throws Exception
    {
    props.put( RetryRules.MAX_BACKLOG_PROPERTY, "2" );
    BufferedWriter buffer = startBuffer();

    for( String key : new String[]{"a", "b", "c"} )
      buffer.put( item( key, 1, "{}" ) );

    buffer.flush();
    assertTrue( server.readAllItems().isEmpty() );
    buffer.flush();

    List<Map<String, Object>> items = server.readItems( APP_ID );
    assertEquals( 1, items.size() );
    assertEquals( "DrivenPluginErrorMessage", items.get( 0 ).get( "type" ) );
    assertEquals( "clearing queue of size: 3", value( items.get( 0 ) ).get( "text" ) );
    }

  /** Reaching the maximum of failed uploads stops the writer, and later puts are dropped. */
  @Test
  public void maxFailedAttemptsStopsWriter() throws Exception
    {
    props.put( RetryRules.MAX_FAILED_ATTEMPTS_PROPERTY, "2" );
    BufferedWriter buffer = startBuffer();
    server.stop();

    buffer.flush();
    buffer.put( item( "a", 1, "{}" ) );
    assertEquals( 1, buffer.buffered() );
    buffer.flush();
    buffer.put( item( "b", 2, "{}" ) );
    assertTrue( buffer.isStopped() );
    assertEquals( 1, buffer.buffered() );
    }

  /** The archive file of app name and id holds every item put, in order, the out-of-order one too. */
  @Test
  public void archiveHoldsEveryItem() throws Exception
    {
    File dir = folder.newFolder();
    props.put( DrivenDocumentService.DOCUMENT_SERVICE_ARCHIVE_DIR_PROPERTY, dir.getPath() );
    BufferedWriter buffer = startBuffer();
    buffer.put( item( "a", 2, "{}" ) );
    buffer.put( item( "a", 1, "{}" ) );
    buffer.put( item( "b", 3, "{}" ) );
    buffer.stop();

    List<Object> keys = new ArrayList<>();
    for( String line : Files.readAllLines( new File( dir, "demo-" + APP_ID + ".log" ).toPath() ) )
      keys.add( new ObjectMapper().readValue( line, Map.class ).get( "key" ) );

    assertEquals( List.of( "a", "a", "b" ), keys );
    }

  /** Listeners see each put; a document whose serialization throws reaches the server as an error item naming it. */
  @Test
  public void listenerAndSerializationError() throws Exception
    {
    DrivenDocumentService service = start( new driven.management.cascading3.rest.DrivenDocumentService(), server.getURL() );
    List<String> seen = new ArrayList<>();
    DrivenDocumentService.addServiceListener( ( type, name, object ) -> seen.add( type + " " + name ) );

    service.put( APP_ID, new AppInfo( props ) );
    service.put( "bad-1", new AppInfo( props )
      {
      @Override
      public String getName()
        {
        throw new IllegalStateException( "boom" );
        }
      } );
    service.flush();

    assertEquals( List.of( "Info " + APP_ID, "Info bad-1" ), seen );
    List<Map<String, Object>> items = server.readItems( APP_ID );
    assertEquals( 2, items.size() );
    Map error = value( items.get( 1 ) );
    assertEquals( "DrivenPluginErrorMessage", items.get( 1 ).get( "type" ) );
    assertEquals( "Info", error.get( "documentType" ) );
    assertEquals( "bad-1", error.get( "documentName" ) );
    }
  }
