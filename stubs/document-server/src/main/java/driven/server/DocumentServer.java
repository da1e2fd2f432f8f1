// Stand-in for the document server that the plug-in uploads to: a small HTTP server on localhost.
package driven.server;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the document server.
 * <pre>
 * Usage: java -jar document-server-1.3.6-all.jar &lt;port&gt; &lt;output folder&gt; [accepted versions] [tolerated versions]
 *   port                port to listen on at localhost, 0 for a free one
 *   output folder       folder the received items are written to, created when missing
 *   accepted versions   protocol versions answered "accepted": comma separated, * for any (default), - for none
 *   tolerated versions  protocol versions answered "tolerated": comma separated, * for any, - for none (default)
 * </pre>
 * An exact version match decides before "*", so {@code 8080 out * 1.0} tolerates 1.0 and accepts
 * every other version, and {@code 8080 out 0.9} rejects every version but 0.9.
 * <p>
 * HTTP, on localhost only:
 * <ul>
 * <li>{@code GET /ping}: answers 200 {"status":"ok"}; the plug-in's connectivity test.</li>
 * <li>{@code POST /bulk/upload}: a JSON array of items (pluginVersion, messagingProtocolVersion,
 * timestamp, type, key, parentId, scopeType, apiKey, value). Each item is written as one JSON line
 * into {@code <output folder>/<app id>.jsonl} (see ItemStore for how the app id is found;
 * {@code unknown.jsonl} when there is none), and the answer is the JSON array of the keys of the
 * stored items. A request whose protocol version is rejected stores nothing and is answered [].</li>
 * </ul>
 * Requests carry X-Driven-Protocol-Version (also X-Driven-Plugin-Version and X-Driven-Api-Key, which
 * are only logged); every answer carries X-Driven-Protocol-Verdict: accepted, tolerated or rejected.
 * <p>
 * From code: {@code DocumentServer server = DocumentServer.start( 0, folder );} then
 * {@code server.getPort()}, {@code server.getURL()}, {@code server.readItems( appId )},
 * {@code server.stop()}.
 */
public class DocumentServer
  {
  public static final String PING_URI = "/ping";
  public static final String BULK_UPLOAD_URI = "/bulk/upload";

  public static final String PLUGIN_VERSION_HEADER = "X-Driven-Plugin-Version";
  public static final String PROTOCOL_VERSION_HEADER = "X-Driven-Protocol-Version";
  public static final String API_KEY_HEADER = "X-Driven-Api-Key";
  public static final String PROTOCOL_VERDICT_HEADER = "X-Driven-Protocol-Verdict";

  public static final String USAGE = "Usage: java -jar document-server-1.3.6-all.jar <port> <output folder> [accepted versions] [tolerated versions]\n"
    + "  port                port to listen on at localhost, 0 for a free one\n"
    + "  output folder       folder the received items are written to, created when missing\n"
    + "  accepted versions   protocol versions answered \"accepted\": comma separated, * for any (default), - for none\n"
    + "  tolerated versions  protocol versions answered \"tolerated\": comma separated, * for any, - for none (default)";

  private final ObjectMapper mapper = new ObjectMapper();
  private final HttpServer server;
  private final ItemStore store;
  private final ProtocolVerdict verdict;
  private volatile boolean verbose = false;

  private DocumentServer( int port, File outputDir, ProtocolVerdict verdict ) throws IOException
    {
    if( !outputDir.isDirectory() && !outputDir.mkdirs() )
      throw new IOException( "cannot create output folder " + outputDir );

    this.store = new ItemStore( outputDir, mapper );
    this.verdict = verdict;
    this.server = HttpServer.create( new InetSocketAddress( "localhost", port ), 0 );

    server.createContext( PING_URI, this::handlePing );
    server.createContext( BULK_UPLOAD_URI, this::handleBulkUpload );
    server.createContext( "/", exchange -> answer( exchange, 404, "{\"error\":\"not found\"}" ) );
    }

  /**
   * Starts a server accepting any protocol version. Port 0 picks a free port.
   */
  public static DocumentServer start( int port, File outputDir ) throws IOException
    {
    return start( port, outputDir, null, null );
    }

  /**
   * Starts a server. accepted null means any version, tolerated null means none; "*" in either
   * stands for any version.
   */
  public static DocumentServer start( int port, File outputDir, Collection<String> accepted, Collection<String> tolerated ) throws IOException
    {
    DocumentServer documentServer = new DocumentServer( port, outputDir, new ProtocolVerdict( accepted, tolerated ) );

    documentServer.server.start();

    return documentServer;
    }

  public static void main( String[] args ) throws IOException
    {
    if( args.length < 2 || args.length > 4 || args[ 0 ].startsWith( "-" ) )
      exitWithUsage( null );

    int port = -1;

    try
      {
      port = Integer.parseInt( args[ 0 ] );
      }
    catch( NumberFormatException exception )
      {
      exitWithUsage( "not a port: " + args[ 0 ] );
      }

    if( port < 0 || port > 65535 )
      exitWithUsage( "not a port: " + args[ 0 ] );

    Collection<String> accepted = args.length > 2 ? ProtocolVerdict.parse( args[ 2 ] ) : null;
    Collection<String> tolerated = args.length > 3 ? ProtocolVerdict.parse( args[ 3 ] ) : null;

    DocumentServer documentServer = start( port, new File( args[ 1 ] ), accepted, tolerated );

    documentServer.verbose = true;

    System.out.printf( "document server listening at %s, writing to %s (accepted: %s, tolerated: %s)%n",
      documentServer.getURL(), documentServer.getOutputDir().getAbsolutePath(),
      documentServer.verdict.getAccepted(), documentServer.verdict.getTolerated() );
    }

  private static void exitWithUsage( String problem )
    {
    if( problem != null )
      System.err.println( problem );

    System.err.println( USAGE );
    System.exit( 2 );
    }

  public int getPort()
    {
    return server.getAddress().getPort();
    }

  /** For example http://localhost:8080, the value for the plug-in's hosts setting. */
  public String getURL()
    {
    return "http://localhost:" + getPort();
    }

  public File getOutputDir()
    {
    return store.getFolder();
    }

  public String verdictFor( String protocolVersion )
    {
    return verdict.verdictFor( protocolVersion );
    }

  /** The file the items of an app are written to. */
  public File getFile( String appId )
    {
    return store.getFile( appId );
    }

  /** The app ids that have a file, "unknown" included. */
  public List<String> getAppIds()
    {
    return store.getAppIds();
    }

  /** The stored JSON lines of an app, empty when none. */
  public List<String> readLines( String appId ) throws IOException
    {
    return store.readLines( appId );
    }

  /** The stored items of an app, each as a map of the item's fields, empty when none. */
  public List<Map<String, Object>> readItems( String appId ) throws IOException
    {
    List<Map<String, Object>> items = new ArrayList<>();

    for( String line : readLines( appId ) )
      items.add( mapper.readValue( line, new TypeReference<Map<String, Object>>()
      {
      } ) );

    return items;
    }

  /** The stored items of every app. */
  public List<Map<String, Object>> readAllItems() throws IOException
    {
    List<Map<String, Object>> items = new ArrayList<>();

    for( String appId : getAppIds() )
      items.addAll( readItems( appId ) );

    return items;
    }

  public void stop()
    {
    server.stop( 0 );
    }

  private void handlePing( HttpExchange exchange ) throws IOException
    {
    try
      {
      if( !"GET".equals( exchange.getRequestMethod() ) && !"HEAD".equals( exchange.getRequestMethod() ) )
        {
        exchange.getResponseHeaders().set( "Allow", "GET, HEAD" );
        answer( exchange, 405, "{\"error\":\"method not allowed\"}" );
        return;
        }

      setVerdict( exchange );
      answer( exchange, 200, "{\"status\":\"ok\"}" );
      }
    catch( RuntimeException exception )
      {
      answer( exchange, 500, errorJson( exception ) );
      }
    }

  private void handleBulkUpload( HttpExchange exchange ) throws IOException
    {
    try
      {
      if( !"POST".equals( exchange.getRequestMethod() ) )
        {
        exchange.getResponseHeaders().set( "Allow", "POST" );
        answer( exchange, 405, "{\"error\":\"method not allowed\"}" );
        return;
        }

      String body;

      try( InputStream input = exchange.getRequestBody() )
        {
        body = new String( input.readAllBytes(), StandardCharsets.UTF_8 );
        }

      JsonNode items;

      try
        {
        items = mapper.readTree( body );
        }
      catch( IOException exception )
        {
        answer( exchange, 400, errorJson( exception ) );
        return;
        }

      if( items == null || !items.isArray() )
        {
        answer( exchange, 400, "{\"error\":\"expected a JSON array of items\"}" );
        return;
        }

      List<JsonNode> objects = new ArrayList<>();

      for( JsonNode item : items )
        {
        if( !item.isObject() )
          {
          answer( exchange, 400, "{\"error\":\"expected every item to be a JSON object\"}" );
          return;
          }

        objects.add( item );
        }

      String requestVerdict = setVerdict( exchange );
      List<String> keys = new ArrayList<>();

      if( !ProtocolVerdict.REJECTED.equals( requestVerdict ) )
        keys = store.store( objects );

      if( verbose )
        System.out.printf( "%s: %d items, %d stored, protocol %s %s, plugin %s%s%n", BULK_UPLOAD_URI, objects.size(), keys.size(),
          exchange.getRequestHeaders().getFirst( PROTOCOL_VERSION_HEADER ), requestVerdict,
          exchange.getRequestHeaders().getFirst( PLUGIN_VERSION_HEADER ),
          exchange.getRequestHeaders().containsKey( API_KEY_HEADER ) ? ", with api key" : "" );

      answer( exchange, 200, mapper.writeValueAsString( keys ) );
      }
    catch( IOException | RuntimeException exception )
      {
      answer( exchange, 500, errorJson( exception ) );
      }
    }

  private String setVerdict( HttpExchange exchange )
    {
    String requestVerdict = verdict.verdictFor( exchange.getRequestHeaders().getFirst( PROTOCOL_VERSION_HEADER ) );

    exchange.getResponseHeaders().set( PROTOCOL_VERDICT_HEADER, requestVerdict );

    return requestVerdict;
    }

  private String errorJson( Exception exception )
    {
    try
      {
      return mapper.writeValueAsString( Map.of( "error", String.valueOf( exception.getMessage() ) ) );
      }
    catch( IOException writeException )
      {
      return "{\"error\":\"internal error\"}";
      }
    }

  private static void answer( HttpExchange exchange, int status, String json ) throws IOException
    {
    byte[] bytes = json.getBytes( StandardCharsets.UTF_8 );

    exchange.getResponseHeaders().set( "Content-Type", "application/json; charset=utf-8" );

    if( "HEAD".equals( exchange.getRequestMethod() ) )
      {
      exchange.sendResponseHeaders( status, -1 );
      exchange.close();
      return;
      }

    exchange.sendResponseHeaders( status, bytes.length == 0 ? -1 : bytes.length );

    try( OutputStream output = exchange.getResponseBody() )
      {
      output.write( bytes );
      }
    }
  }
