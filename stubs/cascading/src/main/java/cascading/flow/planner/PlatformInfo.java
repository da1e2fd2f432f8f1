// Stand-in for Cascading's PlatformInfo: only the members the plug-in and the example call.
package cascading.flow.planner;

/** The platform a flow runs on, e.g. "hadoop" or "local"; its fields are read by name through reflection. */
public class PlatformInfo
  {
  public final String name;
  public final String vendor;
  public final String version;

  public PlatformInfo( String name, String vendor, String version )
    {
    this.name = name;
    this.vendor = vendor;
    this.version = version;
    }

  @Override
  public String toString()
    {
    return name + ":" + version + ":" + vendor;
    }
  }
