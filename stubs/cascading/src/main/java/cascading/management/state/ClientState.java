// Stand-in for Cascading's ClientState: only the members the plug-in and the example call.
package cascading.management.state;

import cascading.cascade.Cascade;
import cascading.flow.Flow;
import cascading.flow.FlowNode;
import cascading.flow.FlowStep;
import cascading.management.DocumentService;
import cascading.stats.CascadingStats;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Host side of the state service a plug-in provides. The host creates it by class name, gives it
 * its properties and the DocumentService to record into, and then reports every cascade, flow,
 * step, node and stats change through it.
 */
public abstract class ClientState
  {
  private static final Logger LOG = LoggerFactory.getLogger( ClientState.class );

  private DocumentService documentService;
  private Map<Object, Object> properties;

  public void setDocumentService( DocumentService documentService )
    {
    this.documentService = documentService;
    }

  /** The host's properties; subclasses that read settings override this and call super. */
  public void setProperties( Map<Object, Object> properties )
    {
    this.properties = properties;
    }

  public Map<Object, Object> getProperties()
    {
    return properties;
    }

  /** Hands the object to the document service, under its id. */
  public void record( String id, Object object )
    {
    if( documentService == null )
      {
      LOG.debug( "no document service, dropped record: {}", id );
      return;
      }

    documentService.put( id, object );
    }

  public abstract void recordStats( CascadingStats stats );

  public abstract void recordCascade( Cascade cascade );

  public abstract void recordFlow( Flow flow );

  public abstract void recordFlowStep( FlowStep flowStep );

  /** A state that knows no flow nodes (of a Cascading 2 host) records nothing for them. */
  public void recordFlowNode( FlowNode flowNode )
    {
    LOG.debug( "flow nodes are not recorded by {}", getClass().getName() );
    }
  }
