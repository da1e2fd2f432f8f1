package driven.management.protocol;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Immutable protocol settings: the user's MessagingProtocol settings plus the server's verdict on
 * the protocol version. An absent setting is off.
 */
public class ProtocolConfig
  {
  private final Map<String, String> properties;

  public ProtocolConfig( Map<String, String> properties )
    {
    this.properties = properties == null ? Collections.<String, String>emptyMap() : Collections.unmodifiableMap( new HashMap<String, String>( properties ) );
    }

  /**
   * Returns a copy of this config with the given setting replaced.
   */
  public ProtocolConfig with( String key, String value )
    {
    Map<String, String> copy = new HashMap<String, String>( properties );

    if( value == null )
      copy.remove( key );
    else
      copy.put( key, value );

    return new ProtocolConfig( copy );
    }

  public String get( String key )
    {
    return properties.get( key );
    }

  public boolean isSliceSuppressed()
    {
    return isSet( MessagingProtocol.SLICE_SUPPRESS );
    }

  public boolean isCommandSuppressed()
    {
    return isSet( MessagingProtocol.COMMAND_SUPPRESS );
    }

  public boolean isSliceStateChangeOnly()
    {
    return isSet( MessagingProtocol.SLICE_STATE_CHANGE_ONLY );
    }

  /**
   * The tags to add to every application, as given (comma separated), or null when unset.
   */
  public String getDefaultTags()
    {
    String tags = properties.get( MessagingProtocol.TAGS );

    if( tags == null || tags.trim().isEmpty() )
      return null;

    return tags.trim();
    }

  /**
   * Resolves the server's verdict: accepted gives none, tolerated upgrade, rejected fail. No
   * verdict yet gives none.
   */
  public ProtocolPluginAction getPluginAction() throws ProtocolToleranceResolutionException
    {
    String tolerance = properties.get( MessagingProtocol.TOLERANCE );

    if( tolerance == null )
      return ProtocolPluginAction.none;

    switch( tolerance.trim().toLowerCase( Locale.ROOT ) )
      {
      case MessagingProtocol.TOLERANCE_ACCEPTED:
        return ProtocolPluginAction.none;
      case MessagingProtocol.TOLERANCE_TOLERATED:
        return ProtocolPluginAction.upgrade;
      case MessagingProtocol.TOLERANCE_REJECTED:
        return ProtocolPluginAction.fail;
      default:
        throw new ProtocolToleranceResolutionException( "unknown protocol tolerance from server: '" + tolerance + "'" );
      }
    }

  private boolean isSet( String key )
    {
    String value = properties.get( key );

    return value != null && Boolean.parseBoolean( value.trim() );
    }
  }
