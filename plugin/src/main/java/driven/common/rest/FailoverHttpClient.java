package driven.common.rest;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends HTTP requests to the active host of a FailoverHosts. A host that does not answer, or
 * answers with a server error (5xx), makes the next host active and the request is tried there;
 * the request fails only when every host has failed it.
 */
public class FailoverHttpClient
  {
  private static final Logger LOG = LoggerFactory.getLogger( FailoverHttpClient.class );

  public static final Duration CONNECT_TIMEOUT = Duration.ofSeconds( 10 );
  public static final Duration REQUEST_TIMEOUT = Duration.ofSeconds( 120 );

  private final HttpClient httpClient;

  public FailoverHttpClient()
    {
    this.httpClient = HttpClient.newBuilder()
      .version( HttpClient.Version.HTTP_1_1 )
      .connectTimeout( CONNECT_TIMEOUT )
      .followRedirects( HttpClient.Redirect.NORMAL )
      .build();
    }

  /**
   * Sends the request (body null for none) to uri on the active host, failing over as needed.
   * Answers below 500 are returned as they are.
   */
  public HttpResponse<String> send( FailoverHosts hosts, String method, String uri, String body, Map<String, String> headers ) throws IOException, InterruptedException
    {
    IOException failure = null;

    for( int attempt = 0; attempt < hosts.size(); attempt++ )
      {
      int index = hosts.getActiveIndex();
      String host = hosts.getHost( index );

      try
        {
        HttpResponse<String> response = send( host + uri, method, body, headers );

        if( response.statusCode() < 500 )
          return response;

        failure = new IOException( String.format( "%s answered %d: %s", host, response.statusCode(), response.body() ) );
        }
      catch( IOException | IllegalArgumentException exception )
        {
        failure = exception instanceof IOException ? (IOException) exception : new IOException( exception );
        }

      String next = hosts.failover( index );

      if( attempt + 1 < hosts.size() )
        LOG.warn( "request {} to {} failed ({}), trying {}", uri, host, describe( failure ), next );
      }

    throw new IOException( String.format( "request %s failed on every host of %s, last failure: %s", uri, hosts, describe( failure ) ), failure );
    }

  /**
   * Sends one request to one url.
   */
  public HttpResponse<String> send( String url, String method, String body, Map<String, String> headers ) throws IOException, InterruptedException
    {
    HttpRequest.Builder builder = HttpRequest.newBuilder( URI.create( url ) ).timeout( REQUEST_TIMEOUT );

    if( headers != null )
      {
      for( Map.Entry<String, String> header : headers.entrySet() )
        builder.header( header.getKey(), header.getValue() );
      }

    if( body == null )
      builder.method( method, HttpRequest.BodyPublishers.noBody() );
    else
      builder.method( method, HttpRequest.BodyPublishers.ofString( body, StandardCharsets.UTF_8 ) );

    return httpClient.send( builder.build(), HttpResponse.BodyHandlers.ofString( StandardCharsets.UTF_8 ) );
    }

  private static String describe( Throwable throwable )
    {
    if( throwable == null )
      return "none";

    return throwable.getMessage() != null ? throwable.getMessage() : throwable.getClass().getSimpleName();
    }
  }
