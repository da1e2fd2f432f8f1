// Stand-in for Cascading's Flow: only the members the plug-in and the example call.
package cascading.flow;

import cascading.flow.planner.BaseFlowStep;
import cascading.flow.planner.PlannerInfo;
import cascading.flow.planner.PlatformInfo;
import cascading.flow.planner.graph.FlowElementGraph;
import cascading.flow.planner.process.FlowStepGraph;
import cascading.management.state.ClientState;
import cascading.pipe.Pipe;
import cascading.stats.CascadingStats;
import cascading.stats.FlowStats;
import cascading.tap.Tap;
import cascading.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A flow: taps bound by name, the pipe assembly joining them (see connect), its steps (each
 * BaseFlowStep adds itself) and its FlowStats, which report through the given ClientState.
 */
public class Flow<Config>
  {
  private final String id = Util.createID( UUID.randomUUID().toString() );
  private final String name;
  private final Map<Object, Object> properties;
  private final Config config;
  private final PlatformInfo platformInfo;
  private final ClientState clientState;
  private final Map<String, Tap> sources = new LinkedHashMap<>();
  private final Map<String, Tap> sinks = new LinkedHashMap<>();
  private final Map<String, Tap> traps = new LinkedHashMap<>();
  private final Map<String, Tap> checkpoints = new LinkedHashMap<>();
  private final Map<String, String> flowDescriptor = new LinkedHashMap<>();
  private final List<FlowStep> steps = new ArrayList<>();
  private final List<FlowListener> listeners = new ArrayList<>();
  private final FlowStats flowStats;
  private FlowElementGraph elementGraph;
  private PlannerInfo plannerInfo;
  private String tags;
  private String cascadeID;

  public Flow( String name, Map<Object, Object> properties, Config config, PlatformInfo platformInfo, ClientState clientState )
    {
    this.name = name;
    this.properties = properties;
    this.config = config;
    this.platformInfo = platformInfo;
    this.clientState = clientState;
    this.flowStats = new FlowStats( this, clientState );
    }

  public String getID()
    {
    return id;
    }

  public String getName()
    {
    return name;
    }

  public Config getConfig()
    {
    return config;
    }

  /** The host's properties the flow was made with. */
  public Map<Object, Object> getConfigAsProperties()
    {
    return properties;
    }

  public PlatformInfo getPlatformInfo()
    {
    return platformInfo;
    }

  public PlannerInfo getPlannerInfo()
    {
    return plannerInfo;
    }

  public void setPlannerInfo( PlannerInfo plannerInfo )
    {
    this.plannerInfo = plannerInfo;
    }

  public ClientState getClientState()
    {
    return clientState;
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

  public String getCascadeID()
    {
    return cascadeID;
    }

  /** Set by the Cascade the flow belongs to. */
  public void setCascadeID( String cascadeID )
    {
    this.cascadeID = cascadeID;
    }

  /** Descriptions of the flow (e.g. "statements", separated by \u001E); entries may be added. */
  public Map<String, String> getFlowDescriptor()
    {
    return flowDescriptor;
    }

  public void addSource( String name, Tap source )
    {
    sources.put( name, source );
    }

  public void addSink( String name, Tap sink )
    {
    sinks.put( name, sink );
    }

  /** A Checkpoint pipe of this name writes through the tap. */
  public void addCheckpoint( String name, Tap checkpoint )
    {
    checkpoints.put( name, checkpoint );
    }

  /** Builds the flow's element graph from the taps added so far and the tail pipes. */
  public FlowElementGraph connect( Pipe... tails )
    {
    elementGraph = new FlowElementGraph( sources, sinks, checkpoints, tails );

    return elementGraph;
    }

  public Tap getSource( String name )
    {
    return sources.get( name );
    }

  public Tap getSink( String name )
    {
    return sinks.get( name );
    }

  public Map<String, Tap> getSources()
    {
    return Collections.unmodifiableMap( sources );
    }

  public Map<String, Tap> getSinks()
    {
    return Collections.unmodifiableMap( sinks );
    }

  public Map<String, Tap> getTraps()
    {
    return Collections.unmodifiableMap( traps );
    }

  public Map<String, Tap> getCheckpoints()
    {
    return Collections.unmodifiableMap( checkpoints );
    }

  /** Called by each new BaseFlowStep of this flow. */
  public void addFlowStep( FlowStep step )
    {
    if( !steps.contains( step ) )
      steps.add( step );
    }

  public List<FlowStep> getFlowSteps()
    {
    return Collections.unmodifiableList( steps );
    }

  /** True when every step runs in this JVM. */
  public boolean stepsAreLocal()
    {
    for( FlowStep step : steps )
      {
      if( !( (BaseFlowStep) step ).isLocal() )
        return false;
      }

    return true;
    }

  FlowElementGraph getFlowElementGraph()
    {
    return elementGraph;
    }

  FlowStepGraph getFlowStepGraph()
    {
    return new FlowStepGraph( steps );
    }

  public FlowStats getFlowStats()
    {
    return flowStats;
    }

  public void addListener( FlowListener listener )
    {
    listeners.add( listener );
    }

  /** Called by the flow's stats when its status changed. */
  public void fireListeners( CascadingStats.Status status, Throwable throwable )
    {
    for( FlowListener listener : new ArrayList<>( listeners ) )
      {
      switch( status )
        {
        case STARTED:
          listener.onStarting( this );
          break;
        case STOPPED:
          listener.onStopping( this );
          listener.onCompleted( this );
          break;
        case FAILED:
          if( throwable != null )
            listener.onThrowable( this, throwable );
          listener.onCompleted( this );
          break;
        case SUCCESSFUL:
        case SKIPPED:
          listener.onCompleted( this );
          break;
        default:
          break;
        }
      }
    }

  @Override
  public String toString()
    {
    return "Flow{" + name + "}";
    }
  }
