// Stand-in for Cascading's Cascade: only the members the plug-in and the example call.
package cascading.cascade;

import cascading.flow.Flow;
import cascading.management.state.ClientState;
import cascading.stats.CascadeStats;
import cascading.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/** Flows run together; each flow is told it belongs to the cascade. */
public class Cascade
  {
  private final String id = Util.createID( UUID.randomUUID().toString() );
  private final String name;
  private final List<Flow> flows;
  private final CascadeStats cascadeStats;
  private String tags;

  public Cascade( String name, List<Flow> flows, ClientState clientState )
    {
    this.name = name;
    this.flows = new ArrayList<>( flows );
    this.cascadeStats = new CascadeStats( this, clientState );

    for( Flow flow : flows )
      flow.setCascadeID( id );
    }

  public String getID()
    {
    return id;
    }

  public String getName()
    {
    return name;
    }

  /** Comma separated tags. */
  public String getTags()
    {
    return tags;
    }

  public void setTags( String tags )
    {
    this.tags = tags;
    }

  public List<Flow> getFlows()
    {
    return Collections.unmodifiableList( flows );
    }

  public CascadeStats getStats()
    {
    return cascadeStats;
    }
  }
