/*
 * Adapts the shared document service to Cascading 3. Objects handed to put are skipped while the
 * service is disabled or when the state-change manager marks them to ignore; otherwise they are
 * queued under the document type that the Cascading 3 JSON serialization assigns. Starting runs a
 * Cascading release check before the base checks. Starting and stopping each run the base routines
 * under this object's lock.
 */
package driven.management.cascading3.rest;

import cascading.util.Version;

import driven.management.cascading3.json.Cascading3JsonSerialization;
import driven.management.json.JsonSerialization;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DrivenDocumentService extends driven.management.rest.DrivenDocumentService
  {
  static final Logger LOG = LoggerFactory.getLogger( DrivenDocumentService.class );

  public DrivenDocumentService()
    {
    LOG.info( "loading Cascading 3 services" );
    }

  @Override
  public void put( String key, Object object )
    {
    if( !isEnabled() )
      return;

    try
      {
      if( stateChangeManager.ignore( key, object ) )
        return;

      put( serialization.getDocumentType( object ), key, object );
      }
    catch( Throwable exception )
      {
      // Any failure, including one from the serializer or the state-change manager, is logged and
      // swallowed, so put never throws to its caller.
      logError( "an exception has occurred trying to put a new object with key {} in the publish queue: {}", key, exception.getMessage() );
      logDebug( "", exception );
      }
    }

  @Override
  protected JsonSerialization createSerialization()
    {
    return new Cascading3JsonSerialization( protocolConfigProvider, false );
    }

  @Override
  public synchronized void startService()
    {
    doStartService();
    }

  @Override
  protected void doPreStartServiceChecks()
    {
    // Only a 3.0 major release with a minor value below 2 triggers the warning, as with 3.0.1;
    // releases such as 3.1 or 2.x pass silently. A non-numeric minor value makes Integer.valueOf
    // throw.
    if( "3.0".equals( Version.getReleaseMajor() ) && Integer.valueOf( Version.getReleaseMinor() ) < 2 )
      LOG.warn( "The minimum required cascading version is 3.0.2, found {}", Version.getReleaseFull() );

    super.doPreStartServiceChecks();
    }

  @Override
  public synchronized void stopService()
    {
    doStopService();
    }

  @Override
  protected void registerShutdownHook()
    {
    // intentionally registers no shutdown hook
    }
  }
