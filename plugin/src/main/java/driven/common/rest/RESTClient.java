package driven.common.rest;

import driven.DrivenException;
import driven.com.fasterxml.jackson.core.JsonParser;
import driven.com.fasterxml.jackson.core.JsonToken;
import driven.com.fasterxml.jackson.databind.ObjectMapper;
import driven.management.protocol.MessagingProtocol;
import driven.management.protocol.ProtocolConfig;
import driven.management.protocol.ProtocolConfigProvider;

import java.net.http.HttpResponse;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Exchanges JSON with the document server through failover hosts. Every request carries the
 * plug-in version, the messaging protocol version and, when its items carry one, the api key as
 * headers. Every answer may carry the server's verdict on the protocol version, which is put into
 * the ProtocolConfigProvider (MessagingProtocol.TOLERANCE).
 */
public class RESTClient
  {
  /** answered by the document server when it is up */
  public static final String CONNECTIVITY_URI = "/ping";

  public static final String PLUGIN_VERSION_HEADER = "X-Driven-Plugin-Version";
  public static final String PROTOCOL_VERSION_HEADER = "X-Driven-Protocol-Version";
  public static final String API_KEY_HEADER = "X-Driven-Api-Key";
  /** answer header: accepted, tolerated or rejected */
  public static final String PROTOCOL_VERDICT_HEADER = "X-Driven-Protocol-Verdict";

  private static final String API_KEY_FIELD = "apiKey";

  protected final Logger LOG = LoggerFactory.getLogger( getClass() );
  protected final ObjectMapper objectMapper = new ObjectMapper();
  protected final ProtocolConfigProvider protocolConfigProvider;
  /** set by the first exchange that succeeded */
  protected final AtomicBoolean successfulCommunication = new AtomicBoolean( false );

  private final FailoverHosts failoverHosts;
  private final FailoverHttpClient failoverHttpClient;
  private final String messagingProtocolVersion;
  private final String pluginVersion;
  private final AtomicBoolean shutdown = new AtomicBoolean( false );

  public RESTClient( FailoverHosts failoverHosts, FailoverHttpClient failoverHttpClient, String messagingProtocolVersion, String pluginVersion, ProtocolConfigProvider protocolConfigProvider )
    {
    this.failoverHosts = failoverHosts;
    this.failoverHttpClient = failoverHttpClient;
    this.messagingProtocolVersion = messagingProtocolVersion;
    this.pluginVersion = pluginVersion;
    this.protocolConfigProvider = protocolConfigProvider != null ? protocolConfigProvider : new ProtocolConfigProvider();
    }

  /**
   * POSTs the JSON body to uri and returns the answer's body.
   */
  protected String doRequest( String body, String uri ) throws Exception
    {
    return exchange( "POST", uri, body, findApiKey( body ) );
    }

  /**
   * Throws when no host answers, or the answer is not a success.
   */
  public void testConnectivity() throws Exception
    {
    exchange( "GET", CONNECTIVITY_URI, null, null );

    LOG.info( "document server answered at {}", getActiveHost() );
    }

  /**
   * Runs once, after the first exchange that succeeded.
   */
  protected void respondToFirstSuccess()
    {
    LOG.debug( "first successful exchange with {}", getActiveHost() );
    }

  /**
   * Runs once, when the client is shut down.
   */
  public void doPostShutDown()
    {
    LOG.debug( "client for {} shut down", getActiveHost() );
    }

  public void shutdown()
    {
    if( shutdown.compareAndSet( false, true ) )
      doPostShutDown();
    }

  public String getActiveHost()
    {
    return failoverHosts.getActiveHost();
    }

  private String exchange( String method, String uri, String body, String apiKey ) throws Exception
    {
    Map<String, String> headers = new LinkedHashMap<String, String>();

    headers.put( "Accept", "application/json" );

    if( body != null )
      headers.put( "Content-Type", "application/json; charset=utf-8" );

    if( pluginVersion != null )
      headers.put( PLUGIN_VERSION_HEADER, pluginVersion );

    if( messagingProtocolVersion != null )
      headers.put( PROTOCOL_VERSION_HEADER, messagingProtocolVersion );

    if( apiKey != null )
      headers.put( API_KEY_HEADER, apiKey );

    HttpResponse<String> response = failoverHttpClient.send( failoverHosts, method, uri, body, headers );

    takeProtocolVerdict( response );

    int status = response.statusCode();

    if( status < 200 || status >= 300 )
      throw new DrivenException( String.format( "%s %s%s answered %d: %s", method, getActiveHost(), uri, status, response.body() ) );

    if( successfulCommunication.compareAndSet( false, true ) )
      {
      try
        {
        respondToFirstSuccess();
        }
      catch( RuntimeException exception )
        {
        LOG.error( "error responding to first successful exchange", exception );
        }
      }

    return response.body();
    }

  /**
   * Keeps the settings in the provider and replaces only the verdict.
   */
  private void takeProtocolVerdict( HttpResponse<String> response )
    {
    Optional<String> verdict = response.headers().firstValue( PROTOCOL_VERDICT_HEADER );

    if( !verdict.isPresent() )
      return;

    synchronized( protocolConfigProvider )
      {
      ProtocolConfig config = protocolConfigProvider.get();

      if( !verdict.get().equals( config.get( MessagingProtocol.TOLERANCE ) ) )
        {
        LOG.debug( "protocol verdict from {}: {}", getActiveHost(), verdict.get() );
        protocolConfigProvider.set( config.with( MessagingProtocol.TOLERANCE, verdict.get() ) );
        }
      }
    }

  /**
   * The api key of a body that is a JSON array of items carrying one (as PutItems do): the key of
   * the first item, as all items of one client carry the same key. Null otherwise.
   */
  private String findApiKey( String body )
    {
    if( body == null )
      return null;

    try( JsonParser parser = objectMapper.getFactory().createParser( body ) )
      {
      if( parser.nextToken() != JsonToken.START_ARRAY || parser.nextToken() != JsonToken.START_OBJECT )
        return null;

      while( parser.nextToken() == JsonToken.FIELD_NAME )
        {
        String field = parser.currentName();
        JsonToken value = parser.nextToken();

        if( API_KEY_FIELD.equals( field ) )
          return value == JsonToken.VALUE_STRING ? parser.getText() : null;

        parser.skipChildren();
        }
      }
    catch( Exception exception )
      {
      LOG.debug( "no api key read from request body: {}", exception.getMessage() );
      }

    return null;
    }
  }
