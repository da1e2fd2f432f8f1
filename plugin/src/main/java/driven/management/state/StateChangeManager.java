package driven.management.state;

import cascading.stats.FlowSliceStats;

import driven.management.cascading.info.FlowSliceInfo;
import driven.management.protocol.ProtocolConfig;
import driven.management.protocol.ProtocolConfigProvider;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Decides, from the current protocol settings, which recorded documents are not sent: slice
 * documents while slices are suppressed, and with state-change-only a slice stats document whose
 * status equals the one last sent for its key. Nothing else is dropped.
 */
public class StateChangeManager
  {
  private final ProtocolConfigProvider protocolConfigProvider;

  /** last status sent, by key of slice stats document */
  private final Map<String, Object> lastSliceStatus = new HashMap<String, Object>();

  public StateChangeManager( ProtocolConfigProvider protocolConfigProvider )
    {
    this.protocolConfigProvider = protocolConfigProvider;
    }

  public boolean ignore( String key, Object object )
    {
    boolean sliceStats = object instanceof FlowSliceStats;

    if( !sliceStats && !( object instanceof FlowSliceInfo ) )
      return false;

    ProtocolConfig config = protocolConfigProvider.get();

    if( config.isSliceSuppressed() )
      return true;

    if( !sliceStats || !config.isSliceStateChangeOnly() )
      return false;

    Object status = ( (FlowSliceStats) object ).getStatus();

    synchronized( lastSliceStatus )
      {
      if( lastSliceStatus.containsKey( key ) && Objects.equals( lastSliceStatus.get( key ), status ) )
        return true;

      lastSliceStatus.put( key, status );
      }

    return false;
    }
  }
