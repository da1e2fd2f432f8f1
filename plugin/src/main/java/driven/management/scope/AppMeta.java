/*
 * Holds application-level metadata on top of the inherited scope statistics: version strings,
 * launch command, jar and failure details, child count, fields named after JVM, OS, user, locale
 * and file encoding settings, plus counters and domain tags. The map constructor hands its map up
 * through ScopeStatsMeta to ScopeMeta. Each attribute is checked by validate, which lets counter
 * and tag attributes through untouched.
 */
package driven.management.scope;

import driven.management.meta.NullAllowed;

import java.util.List;
import java.util.Map;

public class AppMeta extends ScopeStatsMeta {

  @NullAllowed public String          cascadingVersion;
  @NullAllowed public String          messagingProtocolVersion;
  @NullAllowed public String          pluginVersion;
  @NullAllowed public String          drivenOriginalSource;
  @NullAllowed public Boolean         isObsoletePluginData;
  @NullAllowed public List            modified;
  @NullAllowed public Long            lastUpdateTime;
  @NullAllowed public List            team;
  @NullAllowed public String          version;

  public String                       command;
  @NullAllowed public String          failedCause;
  @NullAllowed public String          jarName;
  @NullAllowed public String          jarPath;
  @NullAllowed public String          frameworks;

  public Number                       childCount;

  public String                       classpath;

  public String                       javaClassVersion;
  public String                       javaCompiler;
  public String                       javaHome;
  public String                       javaIoTmpdir;
  public String                       javaInterpreterVersion;
  public String                       javaVendor;
  public String                       javaVendorUrl;

  public String                       lineSeparator;

  public String                       osName;
  public String                       osArch;
  public String                       osVersion;

  public String                       pathSeparator;

  public String                       userDir;
  public String                       userHome;
  public String                       userLanguage;
  public String                       userRegion;
  public String                       userTimezone;

  public String                       localeLanguage;
  public String                       localeCountry;
  public String                       localeVariant;

  public String                       fileEncoding;
  public String                       fileEncodingPkg;
  public String                       fileSeparator;

  /**
   * Unlike most fields here, jvmMaxMemory and pid have no public modifier, so only code in
   * driven.management.scope can reach them directly.
   */
  @NullAllowed Number                 jvmMaxMemory;

  @NullAllowed Integer                pid;

  @NullAllowed public Object          counters;
  @NullAllowed public Object          countersCounts;

  @NullAllowed public Object          domainTags;

  /**
   * Passes null as the map up the constructor chain to ScopeMeta.
   */
  public AppMeta() {
    super( null );
  }

  public AppMeta( Map appMap ) {
    super( appMap );
  }

  @Override
  public Object validate( String attribName, Object val ) {
    // This is a prefix match, so countersCounts and any other name starting with counters or
    // domainTags is returned as given and skips the superclass check; for example
    // validate("countersCounts", m) returns m.
    if( attribName.startsWith( "domainTags" ) || attribName.startsWith( "counters" ) )
      {
      return val;
      }

    return super.validate( attribName, val );
  }
}
