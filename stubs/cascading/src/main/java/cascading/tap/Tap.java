// Stand-in for Cascading's Tap: only the members the plug-in and the example call.
package cascading.tap;

import cascading.flow.FlowElement;
import cascading.management.annotation.Property;
import cascading.management.annotation.PropertyDescription;
import cascading.management.annotation.Visibility;
import cascading.property.ConfigDef;
import cascading.scheme.Scheme;
import cascading.util.TraceUtil;
import cascading.util.Util;

import java.util.UUID;

/** Where a flow reads (source), writes (sink) or keeps (trap, checkpoint) data, through its Scheme. */
public abstract class Tap<Config> implements FlowElement
  {
  private final String id = Util.createID( UUID.randomUUID().toString() );
  private final String trace = TraceUtil.captureTrace();
  private final Scheme<Config> scheme;
  private final boolean temporary;
  private ConfigDef configDef;

  public static String id( Tap tap )
    {
    return tap.id;
    }

  /** A temporary tap holds data between steps only. */
  protected Tap( Scheme<Config> scheme, boolean temporary )
    {
    this.scheme = scheme;
    this.temporary = temporary;
    }

  public Scheme<Config> getScheme()
    {
    return scheme;
    }

  public boolean isTemporary()
    {
    return temporary;
    }

  /** The resource as given, e.g. a path. */
  @Property(name = "identifier", visibility = Visibility.PUBLIC)
  @PropertyDescription("the resource this tap reads or writes")
  public abstract String getIdentifier();

  /** The resource fully qualified for the given configuration, e.g. with its file system. */
  public abstract String getFullIdentifier( Config conf );

  public String getTrace()
    {
    return trace;
    }

  public boolean hasConfigDef()
    {
    return configDef != null && !configDef.isEmpty();
    }

  /** Created on first use, so settings can be added to it. */
  public ConfigDef getConfigDef()
    {
    if( configDef == null )
      configDef = new ConfigDef();

    return configDef;
    }

  @Override
  public String toString()
    {
    return getClass().getSimpleName() + "[\"" + getIdentifier() + "\"]";
    }
  }
