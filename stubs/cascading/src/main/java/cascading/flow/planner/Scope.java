// Stand-in for Cascading's Scope: only the members the plug-in and the example call.
package cascading.flow.planner;

/** An edge of an element graph, named after the element the data comes from. */
public class Scope
  {
  private final String name;

  public Scope( String name )
    {
    this.name = name;
    }

  public String getName()
    {
    return name;
    }

  @Override
  public String toString()
    {
    return "Scope{" + name + "}";
    }
  }
