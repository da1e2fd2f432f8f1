/*
 * Turns an AppInfo into one JSON object. Type, id and name come first, then tags and their domain
 * tags, the owner, and a parents array naming the app itself. After those come the versions,
 * command, jar, classpath, and the JVM, OS, user, locale and file settings. The protocol config is
 * read once per call, so a config replaced in the provider during a write does not affect that
 * document.
 */
package driven.management.cascading.json.info;

import driven.com.fasterxml.jackson.core.JsonGenerator;
import driven.com.fasterxml.jackson.databind.SerializerProvider;
import driven.management.cascading.info.AppInfo;
import driven.management.meta.CascadingFields;
import driven.management.meta.InfoFields;
import driven.management.meta.ProcessType;
import driven.management.protocol.ProtocolConfig;
import driven.management.protocol.ProtocolConfigProvider;
import driven.management.util.StringUtil;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Writes the app document. Field names are those of scope/AppMeta; a field is left out when the
 * JVM has no value for it. The protocol settings apply: no command while it is suppressed, and the
 * default tags join the app's tags.
 */
public class AppInfoSerializer extends InfoSerializer<AppInfo>
  {
  /**
   * May be null; serialize then runs with no config, so no default tags are added and the command
   * is always written.
   */
  private final ProtocolConfigProvider protocolConfigProvider;

  public AppInfoSerializer( ProtocolConfigProvider protocolConfigProvider )
    {
    this.protocolConfigProvider = protocolConfigProvider;
    }

  @Override
  public Class<AppInfo> handledType()
    {
    return AppInfo.class;
    }

  @Override
  public void serialize( AppInfo appInfo, JsonGenerator generator, SerializerProvider provider ) throws IOException
    {
    ProtocolConfig protocolConfig = protocolConfigProvider != null ? protocolConfigProvider.get() : null;

    generator.writeStartObject();

    // The type is always the app constant and is not read from the info.
    generator.writeStringField( CascadingFields.TYPE, ProcessType.app.toString() );
    generator.writeStringField( CascadingFields.ID, appInfo.getID() );
    generator.writeStringField( CascadingFields.NAME, appInfo.getName() );

    // For example, tags "etl,daily" with default tags "daily,prod" give "etl,daily,prod".
    String tags = joinTags( appInfo.getTags(), protocolConfig != null ? protocolConfig.getDefaultTags() : null );

    // joinTags returns null when there are no tags at all, so both the tags field and the domain
    // tags are then left out.
    if( !StringUtil.isEmpty( tags ) )
      {
      generator.writeStringField( InfoFields.TAGS, tags );
      // Domain tags come from the joined string, so default tags appear in them too.
      writeDomainTags( generator, tags );
      }

    writeOwner( generator );

    // the app is the root document, its own parent
    generator.writeArrayFieldStart( InfoFields.PARENTS );
    writeTypeID( generator, ProcessType.app.toString(), appInfo.getID() );
    generator.writeEndArray();

    writeField( generator, "version", appInfo.getVersion() );
    writeField( generator, "cascadingVersion", appInfo.getCascadingVersion() );
    writeField( generator, "messagingProtocolVersion", appInfo.getMessagingProtocolVersion() );
    writeField( generator, "pluginVersion", appInfo.getPluginVersion() );

    // Written when there is no provider or config, or when the config does not suppress the
    // command.
    if( protocolConfig == null || !protocolConfig.isCommandSuppressed() )
      writeField( generator, "command", appInfo.getCommand() );

    writeField( generator, "jarPath", appInfo.getJarPath() );
    writeField( generator, "frameworks", appInfo.getFrameworks() );
    writeField( generator, "classpath", appInfo.getClasspath() );

    // Each remaining field comes from one JVM setting held by the AppInfo, and this call order is
    // the field order in the JSON.
    writeField( generator, "javaClassVersion", appInfo.getJavaClassVersion() );
    writeField( generator, "javaCompiler", appInfo.getCompiler() );
    writeField( generator, "javaHome", appInfo.getJavaHome() );
    writeField( generator, "javaIoTmpdir", appInfo.getTempDir() );
    writeField( generator, "javaInterpreterVersion", appInfo.getJavaInterpreterVersion() );
    writeField( generator, "javaVendor", appInfo.getJavaVendor() );
    writeField( generator, "javaVendorUrl", appInfo.getJavaVendorURL() );

    writeField( generator, "lineSeparator", appInfo.getLineSeparator() );

    writeField( generator, "osName", appInfo.getOSName() );
    writeField( generator, "osArch", appInfo.getOSArch() );
    writeField( generator, "osVersion", appInfo.getOSVersion() );

    writeField( generator, "pathSeparator", appInfo.getPathSeparator() );

    writeField( generator, "userDir", appInfo.getUserDir() );
    writeField( generator, "userHome", appInfo.getUserHome() );
    writeField( generator, "userLanguage", appInfo.getUserLanguage() );
    writeField( generator, "userRegion", appInfo.getUserRegion() );
    writeField( generator, "userTimezone", appInfo.getUserTimezone() );

    writeField( generator, "localeLanguage", appInfo.getLocaleLanguage() );
    writeField( generator, "localeCountry", appInfo.getLocaleCountry() );
    writeField( generator, "localeVariant", appInfo.getLocaleVariant() );

    writeField( generator, "fileEncoding", appInfo.getFileEncoding() );
    writeField( generator, "fileEncodingPkg", appInfo.getFileEncodingPkg() );
    writeField( generator, "fileSeparator", appInfo.getFileSeparator() );

    generator.writeEndObject();
    }

  /**
   * Only null is skipped, so an empty string value is still written as a field.
   */
  private static void writeField( JsonGenerator generator, String name, String value ) throws IOException
    {
    if( value != null )
      generator.writeStringField( name, value );
    }

  /**
   * The app's tags followed by the default tags it lacks, comma separated; null when there are
   * none.
   */
  static String joinTags( String tags, String defaultTags )
    {
    // Insertion order with no duplicates: the app's own tags lead, and a default tag the app
    // already has is not repeated.
    Set<String> joined = new LinkedHashSet<String>();

    Collections.addAll( joined, StringUtil.split( tags, "," ) );
    Collections.addAll( joined, StringUtil.split( defaultTags, "," ) );

    // An empty set gives null rather than an empty string, which the caller relies on to skip the
    // tags.
    return joined.isEmpty() ? null : String.join( ",", joined );
    }
  }
