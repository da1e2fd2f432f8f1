// Stand-in for Cascading's PlannerInfo: only the members the plug-in and the example call.
package cascading.flow.planner;

/** Which planner planned a flow, for which platform, with which rule registry; written as JSON through its getters. */
public class PlannerInfo
  {
  private final String name;
  private final String platform;
  private final String registry;

  public PlannerInfo( String name, String platform, String registry )
    {
    this.name = name;
    this.platform = platform;
    this.registry = registry;
    }

  public String getName()
    {
    return name;
    }

  public String getPlatform()
    {
    return platform;
    }

  public String getRegistry()
    {
    return registry;
    }
  }
