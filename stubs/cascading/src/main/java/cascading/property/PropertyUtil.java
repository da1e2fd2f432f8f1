// Stand-in for Cascading's PropertyUtil: only the members the plug-in and the example call.
package cascading.property;

import java.util.Map;

/** Reads and writes String values of a host's properties map. */
public class PropertyUtil
  {
  /** The value under key as a String, or null when the map is null or holds no value for key. */
  public static String getProperty( Map<Object, Object> properties, String key )
    {
    return getProperty( properties, key, null );
    }

  public static String getProperty( Map<Object, Object> properties, String key, String defaultValue )
    {
    Object value = properties == null ? null : properties.get( key );

    return value == null ? defaultValue : value.toString();
    }

  /** A null value leaves the map as it is. */
  public static void setProperty( Map<Object, Object> properties, String key, String value )
    {
    if( value != null )
      properties.put( key, value );
    }
  }
