package driven.management.cascading.info;

import cascading.tap.Tap;

import driven.management.meta.ProcessType;
import driven.management.meta.TapKind;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The taps of one kind (sources, sinks or traps) of a flow, step or node. Each tap's TapInfo is
 * built by the factory on the first call to getTaps, in the order of the given map or collection.
 */
public class TapsInfo<Config>
  {
  private final InfoFactory infoFactory;
  private final Config conf;
  private final TapKind kind;
  private final String parentId;
  private final ProcessType parentType;
  private final String tags;
  private final String appId;
  /** Names in the same order as the taps; a null name for taps given without one. */
  private final List<String> names = new ArrayList<String>();
  private final List<Tap> taps = new ArrayList<Tap>();
  private List<TapInfo> tapInfos;

  public TapsInfo( InfoFactory infoFactory, Config conf, Map<String, Tap> taps, TapKind kind, String parentId, ProcessType parentType, String tags, String appId )
    {
    this( infoFactory, conf, kind, parentId, parentType, tags, appId );

    if( taps == null )
      return;

    for( Map.Entry<String, Tap> entry : taps.entrySet() )
      {
      this.names.add( entry.getKey() );
      this.taps.add( entry.getValue() );
      }
    }

  public TapsInfo( InfoFactory infoFactory, Config conf, Collection<Tap> taps, TapKind kind, String parentId, ProcessType parentType, String tags, String appId )
    {
    this( infoFactory, conf, kind, parentId, parentType, tags, appId );

    if( taps == null )
      return;

    for( Tap tap : taps )
      {
      this.names.add( null );
      this.taps.add( tap );
      }
    }

  private TapsInfo( InfoFactory infoFactory, Config conf, TapKind kind, String parentId, ProcessType parentType, String tags, String appId )
    {
    this.infoFactory = infoFactory;
    this.conf = conf;
    this.kind = kind;
    this.parentId = parentId;
    this.parentType = parentType;
    this.tags = tags;
    this.appId = appId;
    }

  /**
   * Null taps, and taps the factory gives no info for, are left out.
   */
  public List<TapInfo> getTaps()
    {
    if( tapInfos != null )
      return tapInfos;

    List<TapInfo> results = new ArrayList<TapInfo>( taps.size() );

    for( int i = 0; i < taps.size(); i++ )
      {
      Tap tap = taps.get( i );

      if( tap == null || infoFactory == null )
        continue;

      TapInfo tapInfo = infoFactory.createTapInfo( appId, names.get( i ), tap, conf, kind, parentId, parentType, tags );

      if( tapInfo != null )
        results.add( tapInfo );
      }

    tapInfos = Collections.unmodifiableList( results );

    return tapInfos;
    }
  }
