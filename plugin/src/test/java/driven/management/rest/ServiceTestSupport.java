package driven.management.rest;

import cascading.property.AppProps;

import driven.com.fasterxml.jackson.databind.ObjectMapper;
import driven.management.protocol.MessagingProtocol;
import driven.server.DocumentServer;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/** Server stand-in, app properties and started services of the document service tests, undone after each test. */
public abstract class ServiceTestSupport
  {
  static final String APP_ID = "app-1";
  static final String LINK = DrivenDocumentService.DOCUMENT_SERVICE_APP_LINK;

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();
  DocumentServer server;
  Map<Object, Object> props = new HashMap<>();
  final List<DrivenDocumentService> services = new ArrayList<>();

  @Before
  public void setUp() throws IOException
    {
    System.clearProperty( LINK );
    server = DocumentServer.start( 0, folder.newFolder() );
    AppProps.setApplicationID( props, APP_ID );
    AppProps.setApplicationName( props, "demo" );
    // the flush thread stays asleep, so the tests decide when to flush
    props.put( RetryRules.INITIAL_RETRY_MILLIS_PROPERTY, "60000" );
    }

  /** Configures, sets the properties and starts the service, the way the host does. */
  <S extends DrivenDocumentService> S start( S service, String hosts )
    {
    DrivenDocumentService.configure( props, hosts );
    services.add( service );
    service.setProperties( props );
    service.startService();
    return service;
    }

  static int closedPort() throws IOException
    {
    try( ServerSocket socket = new ServerSocket( 0 ) )
      {
      return socket.getLocalPort();
      }
    }

  static Map value( Map<String, Object> item ) throws IOException
    {
    return new ObjectMapper().readValue( (String) item.get( "value" ), Map.class );
    }

  @After
  public void tearDown()
    {
    for( DrivenDocumentService service : services )
      service.doStopService();

    DrivenDocumentService.instances.removeAll( services );
    DrivenDocumentService.listeners = null;

    // wake the stopped writers' flush threads so they end now
    for( Thread thread : Thread.getAllStackTraces().keySet() )
      {
      if( thread.getName().startsWith( "ESBufferDaemon-Flusher-" ) )
        thread.interrupt();
      }

    server.stop();
    System.clearProperty( LINK );

    // DrivenConfig is static and keeps what earlier setProperties calls gave it
    for( String key : MessagingProtocol.CONFIGURABLE_PROPERTIES )
      DrivenDocumentService.drivenConfig.setProperty( key, null );

    DrivenDocumentService.drivenConfig.setProperty( DrivenDocumentService.DOCUMENT_SERVICE_ARCHIVE_DIR_PROPERTY, null );
    }
  }
