// Stand-in for Cascading's ConfigDef: only the members the plug-in and the example call.
package cascading.property;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;

/** Settings an element asks for, per Mode: DEFAULT applies when unset, REPLACE always, UPDATE appends. */
public class ConfigDef
  {
  public enum Mode
    {
      DEFAULT, REPLACE, UPDATE
    }

  /** Read by name through reflection. */
  protected Map<Mode, Map<String, String>> config;

  public ConfigDef setProperty( Mode mode, String key, String value )
    {
    if( config == null )
      config = new EnumMap<>( Mode.class );

    config.computeIfAbsent( mode, ignore -> new LinkedHashMap<>() ).put( key, value );

    return this;
    }

  public boolean isEmpty()
    {
    return config == null || config.isEmpty();
    }
  }
