// Stand-in for Cascading's Version: only the members the plug-in and the example call.
package cascading.util;

/** Release of the stand-in host, "major.minor.patch"; the major release is "major.minor". */
public class Version
  {
  static final String RELEASE = "3.1.0";

  public static String getVersionString()
    {
    return "Cascading " + getReleaseFull();
    }

  public static String getReleaseFull()
    {
    return RELEASE;
    }

  /** "3.1" for "3.1.0". */
  public static String getReleaseMajor()
    {
    return RELEASE.substring( 0, RELEASE.lastIndexOf( '.' ) );
    }

  /** "0" for "3.1.0". */
  public static String getReleaseMinor()
    {
    return RELEASE.substring( RELEASE.lastIndexOf( '.' ) + 1 );
    }
  }
