// Stand-in for Cascading's AppProps: only the members the plug-in and the example call.
package cascading.property;

import cascading.util.Util;

import java.util.Map;
import java.util.UUID;

/** The application's identity and description, kept in the host's properties map. */
public class AppProps
  {
  public static final String APP_ID = "cascading.app.id";
  public static final String APP_NAME = "cascading.app.name";
  public static final String APP_VERSION = "cascading.app.version";
  public static final String APP_TAGS = "cascading.app.tags";
  public static final String APP_JAR_PATH = "cascading.app.appjar.path";
  public static final String APP_FRAMEWORKS = "cascading.app.frameworks";

  /** Used by every map that names no application id, so one JVM runs one application. */
  private static final String JVM_APP_ID = Util.createID( UUID.randomUUID().toString() );

  public static String getApplicationID( Map<Object, Object> properties )
    {
    return PropertyUtil.getProperty( properties, APP_ID, JVM_APP_ID );
    }

  public static void setApplicationID( Map<Object, Object> properties, String id )
    {
    PropertyUtil.setProperty( properties, APP_ID, id );
    }

  public static String getApplicationName( Map<Object, Object> properties )
    {
    return PropertyUtil.getProperty( properties, APP_NAME );
    }

  public static void setApplicationName( Map<Object, Object> properties, String name )
    {
    PropertyUtil.setProperty( properties, APP_NAME, name );
    }

  public static String getApplicationVersion( Map<Object, Object> properties )
    {
    return PropertyUtil.getProperty( properties, APP_VERSION );
    }

  public static void setApplicationVersion( Map<Object, Object> properties, String version )
    {
    PropertyUtil.setProperty( properties, APP_VERSION, version );
    }

  /** Comma separated tags. */
  public static String getApplicationTags( Map<Object, Object> properties )
    {
    return PropertyUtil.getProperty( properties, APP_TAGS );
    }

  public static void addApplicationTag( Map<Object, Object> properties, String tag )
    {
    addToList( properties, APP_TAGS, tag );
    }

  public static String getApplicationJarPath( Map<Object, Object> properties )
    {
    return PropertyUtil.getProperty( properties, APP_JAR_PATH );
    }

  /** Comma separated names of the frameworks the application is built with, e.g. "lingual:1.0". */
  public static String getApplicationFrameworks( Map<Object, Object> properties )
    {
    return PropertyUtil.getProperty( properties, APP_FRAMEWORKS );
    }

  private static void addToList( Map<Object, Object> properties, String key, String item )
    {
    if( item == null || item.trim().isEmpty() )
      return;

    String current = PropertyUtil.getProperty( properties, key );

    if( current == null || current.isEmpty() )
      properties.put( key, item.trim() );
    else
      properties.put( key, current + "," + item.trim() );
    }
  }
