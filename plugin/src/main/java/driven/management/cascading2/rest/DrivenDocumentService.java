/*
 * Specializes the base document service for Cascading 2 by supplying a Cascading 2 JSON
 * serialization and by guarding put. A disabled service or an ignored state change drops the
 * object silently, and any failure during type lookup or queuing is logged rather than thrown to
 * the caller.
 */
package driven.management.cascading2.rest;

import driven.DrivenException;
import driven.management.cascading2.json.Cascading2JsonSerialization;
import driven.management.json.JsonSerialization;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DrivenDocumentService
  extends driven.management.rest.DrivenDocumentService
  {
  static final Logger LOG = LoggerFactory.getLogger( DrivenDocumentService.class );

  public DrivenDocumentService()
    {
    LOG.info( "loading Cascading 2 services" );
    }

  @Override
  protected JsonSerialization createSerialization()
    {
    return new Cascading2JsonSerialization( protocolConfigProvider, false );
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

      if( serialization == null )
        throw new DrivenException( "improper initialization of DrivenDocumentService, serialization is null" );

      // The serialization derives the document type from the object itself, and the three-argument
      // base put then queues it under that type and key.
      put( serialization.getDocumentType( object ), key, object );
      }
    catch( Throwable exception )
      {
      logError( "an exception has occurred trying to put a new object with key {} in the publish queue: {}", key, exception.getMessage() );
      logDebug( "", exception );
      }
    }
  }
