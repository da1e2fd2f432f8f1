/*
 * Exposes one application's identity and a snapshot of its host JVM as getters for serialization.
 * The application ID, name, version, tags and jar path are read from the properties map through
 * AppProps. The messaging-protocol and plugin versions are stored in that same map under fixed
 * keys, so a value set here is seen by any other holder of the map. The remaining getters read JVM
 * system properties, the default Locale and Runtime on every call rather than caching, and return
 * null when a system property is unset.
 */
package driven.management.cascading.info;

import cascading.property.AppProps;
import cascading.util.Version;

import driven.management.rest.PluginAware;
import driven.management.util.ReflectUtil;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppInfo extends Info implements PluginAware
  {
  /**
   * Held by reference, not copied, so the setters below write into the caller's map.
   */
  private Map<Object, Object> properties;

  public AppInfo( Map<Object, Object> properties )
    {
    // Gives Info no factory; InfoFactory.createAppInfo uses the package-private constructor
    // instead, so that instance carries its factory.
    super( null );

    this.properties = properties;
    }

  AppInfo( InfoFactory infoFactory, Map<Object, Object> properties )
    {
    super( infoFactory );
    this.properties = properties;
    }

  @Override
  public String getID()
    {
    return AppProps.getApplicationID( properties );
    }

  @Override
  public String getDocumentParentID()
    {
    // Uses its own ID as the parent ID, unlike flows and steps, which point one level up.
    return getID();
    }

  @Override
  public String getName()
    {
    return AppProps.getApplicationName( properties );
    }

  public String getVersion()
    {
    return AppProps.getApplicationVersion( properties );
    }

  @Override
  public String getMessagingProtocolVersion()
    {
    // String.valueOf turns a missing key into the four-character string "null", not a null
    // reference.
    return String.valueOf( properties.get( "cascading.management.document.service.messaging.protocol.version" ) );
    }

  @Override
  public void setMessagingProtocolVersion( String protocolVersion )
    {
    properties.put( "cascading.management.document.service.messaging.protocol.version", protocolVersion );
    }

  @Override
  public String getPluginVersion()
    {
    // An absent plugin version likewise comes back as the string "null".
    return String.valueOf( properties.get( "cascading.management.document.service.plugin.version" ) );
    }

  @Override
  public void setPluginVersion( String pluginVersion )
    {
    properties.put( "cascading.management.document.service.plugin.version", pluginVersion );
    }

  public String getTags()
    {
    return AppProps.getApplicationTags( properties );
    }

  public String getJarPath()
    {
    return AppProps.getApplicationJarPath( properties );
    }

  public String getFrameworks()
    {
    // Called by name through reflection with a single Map argument instead of directly, and the
    // result is cast to String.
    return (String) ReflectUtil.invokeStaticMethodIfExists( AppProps.class, "getApplicationFrameworks", new Object[]{properties},
      new Class[]{Map.class} );
    }

  public String getCascadingVersion()
    {
    return Version.getVersionString();
    }

  public String getCommand()
    {
    return System.getProperty( "sun.java.command" );
    }

  public String getClasspath()
    {
    return System.getProperty( "java.class.path" );
    }

  public String getJavaClassVersion()
    {
    return System.getProperty( "java.class.version" );
    }

  public String getCompiler()
    {
    return System.getProperty( "java.compiler" );
    }

  public String getJavaHome()
    {
    return System.getProperty( "java.home" );
    }

  public String getTempDir()
    {
    return System.getProperty( "java.io.tmpdir" );
    }

  public String getJavaInterpreterVersion()
    {
    return System.getProperty( "java.version" );
    }

  public String getJavaVendor()
    {
    return System.getProperty( "java.vendor" );
    }

  public String getJavaVendorURL()
    {
    return System.getProperty( "java.vendor.url" );
    }

  public String getLineSeparator()
    {
    return System.getProperty( "line.separator" );
    }

  public String getOSName()
    {
    return System.getProperty( "os.name" );
    }

  public String getOSArch()
    {
    return System.getProperty( "os.arch" );
    }

  public String getOSVersion()
    {
    return System.getProperty( "os.version" );
    }

  public String getPathSeparator()
    {
    return System.getProperty( "path.separator" );
    }

  public String getUserDir()
    {
    return System.getProperty( "user.dir" );
    }

  public String getUserHome()
    {
    return System.getProperty( "user.home" );
    }

  public String getUserLanguage()
    {
    return System.getProperty( "user.language" );
    }

  public String getUserName()
    {
    return System.getProperty( "user.name" );
    }

  public String getUserRegion()
    {
    return System.getProperty( "user.region" );
    }

  public String getUserTimezone()
    {
    return System.getProperty( "user.timezone" );
    }

  public String getLocaleLanguage()
    {
    return Locale.getDefault().getLanguage();
    }

  public String getLocaleCountry()
    {
    return Locale.getDefault().getCountry();
    }

  public String getLocaleVariant()
    {
    return Locale.getDefault().getVariant();
    }

  public String getFileEncoding()
    {
    return System.getProperty( "file.encoding" );
    }

  public String getFileEncodingPkg()
    {
    return System.getProperty( "file.encoding.pkg" );
    }

  public String getFileSeparator()
    {
    return System.getProperty( "file.separator" );
    }

  public Long getMaxMemory()
    {
    // Maximum heap in bytes the JVM will attempt to use; Runtime reports Long.MAX_VALUE when there
    // is no limit.
    return Runtime.getRuntime().maxMemory();
    }

  public Integer getPid()
    {
    // Stays null whenever the PID cannot be parsed.
    Integer pid = null;

    try
      {
      RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
      // Expects the runtime name as digits, then '@', then at least one character; for example,
      // "4242@build-host" yields 4242, while a name with no '@' or a non-digit prefix leaves pid
      // null.
      Pattern pattern = Pattern.compile( "^([0-9]+)@.+$", Pattern.CASE_INSENSITIVE );
      Matcher matcher = pattern.matcher( runtime.getName() );

      // A digit run too long for an int makes parseInt throw, and the catch below swallows it,
      // again leaving null.
      if( matcher.matches() )
        pid = Integer.parseInt( matcher.group( 1 ) );
      }
    catch( Throwable throwable )
      {
      // ignore
      }

    return pid;
    }
  }
