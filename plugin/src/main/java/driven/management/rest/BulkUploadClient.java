/*
 * REST client that serializes a list of PutItems to one JSON body, posts it to the bulk upload
 * path and parses the response as a list of ids. After the first successful exchange, the base
 * class's respondToFirstSuccess hook applies the protocol plugin action. Unless that action is
 * fail, the hook sets a system property with the application link, logs the link and may write it
 * to a file. doPostShutDown logs the link again under the same condition.
 */
package driven.management.rest;

import driven.common.rest.FailoverHosts;
import driven.common.rest.FailoverHttpClient;
import driven.common.rest.RESTClient;
import driven.management.protocol.ProtocolConfigProvider;
import driven.management.protocol.ProtocolPluginAction;
import driven.management.protocol.ProtocolPluginActionHandler;
import driven.management.protocol.ProtocolToleranceResolutionException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The client used to upload items in bulk to the document server
 * <p/>
 */
public class BulkUploadClient extends RESTClient
  {
  /**
   * Uses DrivenDocumentService's logger name, so banner and link lines appear under that logging
   * category.
   */
  private static final Logger BANNER_LOGGER = LoggerFactory.getLogger( DrivenDocumentService.class );

  public static final String BULK_UPLOAD_URI = "/bulk/upload";
  private static final String BANNER_FILE = "/driven/management/banner.txt";

  private final DrivenConfig drivenConfig;
  private final String appLink;
  private final ProtocolPluginActionHandler protocolActionHandler;

  public static final int SEND_BATCH_SIZE = 10000;

  public BulkUploadClient( FailoverHosts failoverHosts, FailoverHttpClient failoverHttpClient, String appId, DrivenConfig config, ProtocolConfigProvider protocolConfigProvider, ProtocolPluginActionHandler protocolActionHandler ) throws Exception
    {
    super( failoverHosts, failoverHttpClient, config.getMessagingProtocolVersion(), config.getPluginVersion(), protocolConfigProvider );
    this.drivenConfig = config;

    // For app id "abc" this gives "/driven/abc", later appended to the active host.
    this.appLink = String.format( "/driven/%s", appId );

    if( config.getApiKey() == null )
      LOG.info( "api key not supplied" );
    else
      LOG.info( "using api key" );

    this.protocolActionHandler = protocolActionHandler;
    }

  /**
   * Sends the list of PutItems
   *
   * @param items the items to upload
   * @return the ids returned by the server, or an empty list if there was no response body
   * @throws Exception on error
   */

  public synchronized List<String> send( List<PutItem> items ) throws Exception
    {
    // The whole list becomes a single JSON array and is posted in one request.
    String bulkMsg = objectMapper.writeValueAsString( items );

    LOG.debug( "request to send items: {}", items.size() );

    String responseData = doRequest( bulkMsg, BULK_UPLOAD_URI );

    // A null or blank response body yields an immutable empty list.
    if( responseData == null || responseData.trim().isEmpty() )
      return Collections.EMPTY_LIST;

    // The body is read as an untyped JSON array, with no check on its element types.
    List<String> successIds = objectMapper.readValue( responseData, ArrayList.class );

    if( LOG.isDebugEnabled() )
      {
      LOG.debug( "ids received: {} ", successIds.size() );
      if (LOG.isTraceEnabled())
        {
        LOG.trace( "successful ids: {}", successIds.toString() );
        }

      if( successIds.size() < items.size() )
        LOG.debug( "published: {}", items.size() - successIds.size() );
      }

    return successIds;
    }

  /**
   * Starts true and is cleared only when the protocol action is fail; after that the link is never
   * printed again, including at shutdown.
   */
  private final AtomicBoolean printAllowed = new AtomicBoolean( true );

  @Override
  protected void respondToFirstSuccess()
    {
    if( protocolActionHandler != null )
      {
      try
        {
        ProtocolPluginAction action = protocolConfigProvider.get().getPluginAction();

        if( action == ProtocolPluginAction.fail )
          printAllowed.set( false );

        protocolActionHandler.handleProtocolAction( action );
        }
      catch( ProtocolToleranceResolutionException exception )
        {
        LOG.error( "error reading plugin protocol action", exception );
        }
      }

    if( printAllowed.get() )
      {
      setAppLinkProperty();

      printAppLink();
      writeAppLinkFile();
      }
    }

  @Override
  public void doPostShutDown()
    {
    if( printAllowed.get() )
      printAppLink();
    }

  private void setAppLinkProperty()
    {
    // Publishes the link as a JVM-wide system property.
    System.setProperty( "driven.status.url", getAppLink() );
    }

  private void printAppLink()
    {
    // Uses the inherited successfulCommunication flag, so nothing is printed before a request has
    // succeeded.
    if( !successfulCommunication.get() )
      return;

    // without an api key the full banner is printed, otherwise only the link
    if( drivenConfig.getApiKey() == null )
      verboseAppLink();
    else
      quietAppLink();
    }

  private void writeAppLinkFile()
    {
    // Writes only when the driven.appid.file system property is set and names a file that already
    // exists and is writable. The file's contents are replaced with the link.
    if( System.getProperties().containsKey( "driven.appid.file" ) )
      {
      File appLinkFile = new File( System.getProperty( "driven.appid.file" ) );

      if( appLinkFile.exists() && appLinkFile.isFile() && appLinkFile.canWrite() )
        {
        try
          {
          FileWriter out = new FileWriter( appLinkFile );
          out.write( getAppLink() );
          out.close();
          LOG.info( "app link written to {}", appLinkFile.getAbsolutePath() );
          }
        catch( IOException exception )
          {
          LOG.warn( "{}", exception );
          }
        }
      else
        LOG.warn( "{} does not exist, cannot write", appLinkFile.getAbsolutePath() );
      }
    }

  /**
   * Checks printAllowed again because doPostShutDown and respondToFirstSuccess both reach this
   * path.
   */
  private void quietAppLink()
    {
    if( printAllowed.get() )
      {
      BANNER_LOGGER.info( getAppLink() );
      BANNER_LOGGER.info( "plugin version {}", drivenConfig.getPluginVersion() );
      }
    }

  private static final String NEWLINE = System.getProperty( "line.separator" );

  /**
   * Prints the banner resource followed by the indented link, with blank lines around it, as one
   * log message.
   */
  private void verboseAppLink()
    {
    StringBuilder buffer = new StringBuilder();

    buffer.append( NEWLINE );
    buffer.append( NEWLINE );
    buffer.append( getBanner() );
    buffer.append( NEWLINE );
    buffer.append( "\tFollow this link to view your application: " + NEWLINE );
    buffer.append( NEWLINE );
    buffer.append( String.format( "\t%s%s", getAppLink(), NEWLINE ) );
    buffer.append( NEWLINE );

    BANNER_LOGGER.info( buffer.toString() );
    }

  public String getAppLink()
    {
    return String.format( "%s%s", getActiveHost(), appLink );
    }

  /**
   * Returns an empty string when the resource is missing or cannot be read; the lines are rejoined
   * with the platform line separator.
   */
  private String getBanner()
    {
    StringBuilder buffer = new StringBuilder();

    BufferedReader reader = null;
    try
      {
      InputStream input = getClass().getResourceAsStream( BANNER_FILE );

      if( input != null )
        {
        reader = new BufferedReader( new InputStreamReader( input ) );

        String line = reader.readLine();
        while( line != null )
          {
          buffer.append( line );
          buffer.append( NEWLINE );

          line = reader.readLine();
          }
        }
      }
    catch( Exception exception )
      {
      LOG.error( "error reading banner from {}: {}", BANNER_FILE, exception.getMessage() );
      LOG.debug( "", exception );
      }
    finally
      {
      if( reader != null )
        {
        try
          {
          reader.close();
          }
        catch( IOException exception )
          {
          LOG.error( exception.getMessage() );
          LOG.debug( "", exception );
          }
        }
      }

    return buffer.toString();
    }

  }
