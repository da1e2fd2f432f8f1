package driven.management.cascading2.state;

import cascading.flow.Flow;
import cascading.flow.FlowListener;

import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hands the end of a flow to the client state, once per run. The host fires onCompleted after every
 * run; a stop or a throwable ends the run here already when the flow has finished by then.
 */
public class DrivenFlowListener implements FlowListener
  {
  private static final Logger LOG = LoggerFactory.getLogger( DrivenFlowListener.class );

  private final DrivenClientState clientState;
  private final AtomicBoolean ended = new AtomicBoolean();

  public DrivenFlowListener( DrivenClientState clientState )
    {
    this.clientState = clientState;
    }

  @Override
  public void onStarting( Flow flow )
    {
    ended.set( false );
    }

  @Override
  public void onStopping( Flow flow )
    {
    if( isFinished( flow ) )
      processFlowEnd( flow );
    }

  @Override
  public void onCompleted( Flow flow )
    {
    processFlowEnd( flow );
    }

  /**
   * Never handles the throwable: the host goes on as without this listener.
   */
  @Override
  public boolean onThrowable( Flow flow, Throwable throwable )
    {
    if( isFinished( flow ) )
      processFlowEnd( flow );

    return false;
    }

  private static boolean isFinished( Flow flow )
    {
    return flow.getFlowStats() != null && flow.getFlowStats().isFinished();
    }

  /**
   * A failure here must not reach the host's flow.
   */
  private void processFlowEnd( Flow flow )
    {
    if( !ended.compareAndSet( false, true ) )
      return;

    try
      {
      clientState.processFlowEnd( flow );
      }
    catch( Throwable throwable )
      {
      LOG.warn( "failed to process the end of flow {}: {}", flow.getID(), throwable.getMessage() );
      LOG.debug( "", throwable );
      }
    }
  }
