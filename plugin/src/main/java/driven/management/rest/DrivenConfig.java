/*
 * Holds the plugin's settings and resolves each key at lookup time. A nonblank system property
 * wins, then a nonblank environment variable mapped to that key, then the trimmed value from the
 * bundled properties file. The file is loaded once at construction if it is on the classpath, and
 * the two version entries are then set from VersionUtil. Setters change only the in-memory
 * properties, so a system property or environment variable for the same key still takes
 * precedence.
 */
package driven.management.rest;

import driven.management.protocol.MessagingProtocol;
import driven.management.protocol.ProtocolConfig;
import driven.management.util.VersionUtil;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DrivenConfig
  {
  private static final Logger LOG = LoggerFactory.getLogger( DrivenConfig.class );

  public static String DEFAULT_SERVICE_HOSTS = "http://localhost:8080";

  private static final String DRIVEN_PROPERTIES = "/driven/management/service.properties";

  private final Properties properties = new Properties();

  /**
   * A failed load is logged, and the config continues with only the version entries.
   */
  public DrivenConfig()
    {
    try
      {
      if( getClass().getResource( DRIVEN_PROPERTIES ) != null )
        {
        try( InputStream stream = getClass().getResourceAsStream( DRIVEN_PROPERTIES ) )
          {
          properties.load( stream );
          }
        }
      }
    catch( Exception exception )
      {
      LOG.error( "could not load service.properties : {}", exception.getMessage() );
      LOG.debug( "", exception );
      }

    // Set after the load, so these values replace any from the file. Their getters read the
    // properties directly, bypassing the system and environment overrides.
    properties.put( "cascading.management.document.service.messaging.protocol.version", VersionUtil.getMessagingProtocolVersion() );
    properties.put( "cascading.management.document.service.plugin.version", VersionUtil.getPluginVersion() );
    }

  /**
   * Maps a property key to the environment variable consulted for it; keys not listed here never
   * read the environment.
   */
  private static Map<String, String> environmentOverrides = new HashMap<String, String>()
    {{
    put( "cascading.management.document.service.hosts", "DRIVEN_SERVER_HOSTS" );
    put( "cascading.management.document.service.apikey", "DRIVEN_API_KEY" );
    put( "cascading.management.document.service.archive.dir", "DRIVEN_ARCHIVE_DIR" );

    // protocol options
    put( "driven.protocol.slice.suppress", "DRIVEN_SUPPRESS_SLICE_DATA" );
    put( "driven.protocol.command.suppress", "DRIVEN_SUPPRESS_JAVA_COMMAND" );
    put( "driven.protocol.tags", "DRIVEN_DEFAULT_TAGS" );
    put( "driven.protocol.slice.state_change_only", "DRIVEN_SLICE_STATE_CHANGE_ONLY" );
    }};

  public String getHosts()
    {
    // The default applies only when no level yields a nonblank value.
    return getProperty( "cascading.management.document.service.hosts", DEFAULT_SERVICE_HOSTS );
    }

  public void setHosts( String hosts )
    {
    // Blank or null input is ignored, keeping any earlier value; the same rule holds for the other
    // setters.
    if( hosts == null || hosts.trim().isEmpty() )
      return;

    setProperty( "cascading.management.document.service.hosts", hosts );
    }

  public String getApiKey()
    {
    return getProperty( "cascading.management.document.service.apikey" );
    }

  public void setApiKey( String apiKey )
    {
    if (apiKey == null || apiKey.trim().isEmpty())
      return;

    setProperty( "cascading.management.document.service.apikey", apiKey );
    }

  public void setArchiveDir( String path)
    {
    if (path == null || path.trim().isEmpty())
      return;

    setProperty( "cascading.management.document.service.archive.dir", path );
    }

  public String getArchiveDir()
    {
    return getProperty( "cascading.management.document.service.archive.dir" );
    }

  public String getMessagingProtocolVersion()
    {
    return properties.getProperty( "cascading.management.document.service.messaging.protocol.version" );
    }

  public String getPluginVersion()
    {
    return properties.getProperty( "cascading.management.document.service.plugin.version" );
    }

  /**
   * Only configurable names that resolve to a nonblank value are included; the rest are left out
   * of the map.
   */
  public ProtocolConfig getDefaultProtocolConfig()
    {
    Map<String, String> config = new HashMap<String, String>();

    for(String name : MessagingProtocol.CONFIGURABLE_PROPERTIES)
      {
      String value = getProperty( name, null );

      if( value != null )
        config.put( name, value );
      }

    return new ProtocolConfig( config );
    }

  public void setProperty( String key, String value )
    {
    if( key == null )
      return;

    // A null value removes the key, so lookups fall through to the system and environment levels
    // or to null.
    if( value == null )
      {
      properties.remove( key );
      return;
      }

    properties.setProperty( key, value );
    }

  public String getProperty( String key, String defaultValue )
    {
    String val = getProperty( key );

    return val != null ? val : defaultValue;
    }

  public String getProperty( String key )
    {
    // For example, if the hosts key is set both as a system property and in DRIVEN_SERVER_HOSTS,
    // the system property is returned.
    if( System.getProperties().keySet().contains( key ) )
      {
      String sys = System.getProperty( key );

      if( sys != null && sys.trim().length() > 0 )
        return sys;
      }

    // override env properties
    if( environmentOverrides.containsKey( key ) )
      {
      String env = System.getenv( environmentOverrides.get( key ) );

      if( env != null && env.trim().length() > 0 )
        return env;
      }

    String val = properties.getProperty( key );

    // A blank file value counts as unset. File values are trimmed, while system and environment
    // values are returned as given.
    if( val == null || val.trim().length() == 0 )
      return null;

    return val.trim();
    }
  }
