// Stand-in for Cascading's BaseFlowStep: only the members the plug-in and the example call.
package cascading.flow.planner;

import cascading.flow.Flow;
import cascading.flow.FlowNode;
import cascading.flow.FlowStep;
import cascading.flow.planner.graph.ElementGraph;
import cascading.flow.planner.graph.ElementGraphs;
import cascading.flow.planner.process.FlowNodeGraph;
import cascading.management.state.ClientState;
import cascading.stats.FlowStepStats;
import cascading.tap.Tap;
import cascading.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A step of a flow over the part of the flow's element graph it runs; adds itself to its flow.
 * Its nodes add themselves to it. Its stats report through the flow's ClientState.
 */
public class BaseFlowStep<Config> implements FlowStep<Config>
  {
  private final Flow<Config> flow;
  private final String name;
  private final String id;
  private final Config config;
  private final ElementGraph elementGraph;
  private final List<FlowNode> flowNodes = new ArrayList<>();
  private final Map<String, String> processAnnotations = new LinkedHashMap<>();
  private final FlowStepStats flowStepStats;
  private FlowStepJob flowStepJob;

  public BaseFlowStep( Flow<Config> flow, String name, Config config, ElementGraph elementGraph )
    {
    this.flow = flow;
    this.name = name;
    this.id = Util.createID( flow.getID() + ":" + flow.getFlowSteps().size() );
    this.config = config;
    this.elementGraph = elementGraph;
    this.flowStepStats = createFlowStepStats( flow.getClientState() );

    flow.addFlowStep( this );
    }

  protected FlowStepStats createFlowStepStats( ClientState clientState )
    {
    return new FlowStepStats( this, clientState );
    }

  @Override
  public String getID()
    {
    return id;
    }

  @Override
  public String getName()
    {
    return name;
    }

  @Override
  public Flow<Config> getFlow()
    {
    return flow;
    }

  @Override
  public String getFlowID()
    {
    return flow.getID();
    }

  @Override
  public Config getConfig()
    {
    return config;
    }

  public ElementGraph getElementGraph()
    {
    return elementGraph;
    }

  @Override
  public FlowStepStats getFlowStepStats()
    {
    return flowStepStats;
    }

  /** True when the step runs in this JVM. */
  public boolean isLocal()
    {
    return true;
    }

  /**
   * The step's job, which exists once the step's stats left PENDING; null before. The stand-in
   * runs no process, so flowProcess and parentConfig are not used.
   */
  public synchronized FlowStepJob getFlowStepJob( Object flowProcess, Config parentConfig )
    {
    if( flowStepJob == null && !flowStepStats.isPending() )
      flowStepJob = new FlowStepJob( this );

    return flowStepJob;
    }

  /** Called by each new FlowNode of this step. */
  public void addFlowNode( FlowNode flowNode )
    {
    if( !flowNodes.contains( flowNode ) )
      flowNodes.add( flowNode );
    }

  @Override
  public FlowNodeGraph getFlowNodeGraph()
    {
    return new FlowNodeGraph( flowNodes );
    }

  @Override
  public Set<Tap> getSources()
    {
    return ElementGraphs.findSources( elementGraph );
    }

  @Override
  public Set<Tap> getSinks()
    {
    return ElementGraphs.findSinks( elementGraph );
    }

  @Override
  public Set<Tap> getSourceTaps()
    {
    return getSources();
    }

  @Override
  public Set<Tap> getSinkTaps()
    {
    return getSinks();
    }

  @Override
  public Set<Tap> getTraps()
    {
    return ElementGraphs.findTraps( elementGraph, flow.getTraps() );
    }

  public void addProcessAnnotation( String key, String value )
    {
    processAnnotations.put( key, value );
    }

  @Override
  public Map<String, String> getProcessAnnotations()
    {
    return Collections.unmodifiableMap( processAnnotations );
    }

  @Override
  public String toString()
    {
    return getClass().getSimpleName() + "{" + name + "}";
    }
  }
