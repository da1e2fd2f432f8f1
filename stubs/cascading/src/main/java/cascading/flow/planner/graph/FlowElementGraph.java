// Stand-in for Cascading's FlowElementGraph: only the members the plug-in and the example call.
package cascading.flow.planner.graph;

import cascading.CascadingException;
import cascading.flow.FlowElement;
import cascading.flow.planner.Scope;
import cascading.pipe.Checkpoint;
import cascading.pipe.Pipe;
import cascading.pipe.SubAssembly;
import cascading.tap.Tap;

import java.util.Collections;
import java.util.Map;

import org.jgrapht.Graph;

/**
 * The element graph of a whole flow: from HEAD through each source tap to the head pipe of its
 * name, along the pipes to the tails, and through the sink tap of each tail's name to TAIL. A
 * Checkpoint pipe with a checkpoint tap of its name writes through that tap.
 */
public class FlowElementGraph extends ElementGraph
  {
  private final Map<String, Tap> checkpoints;

  public FlowElementGraph( Map<String, Tap> sources, Map<String, Tap> sinks, Map<String, Tap> checkpoints, Pipe... tails )
    {
    super( newGraph() );
    this.checkpoints = checkpoints;

    for( Pipe tail : SubAssembly.unwind( tails ) )
      {
      Tap sink = sinks.get( tail.getName() );

      if( sink == null )
        throw new CascadingException( "no sink tap for tail: " + tail.getName() );

      boolean isNewSink = !containsVertex( sink );

      addEdge( addPipe( tail, sources ), sink );

      if( isNewSink )
        addEdge( sink, Extent.TAIL );
      }
    }

  private FlowElementGraph( Graph<FlowElement, Scope> graph, Map<String, Tap> checkpoints )
    {
    super( graph );
    this.checkpoints = checkpoints;
    }

  /** Adds the pipe and all before it; returns the element the pipe's data leaves by. */
  private FlowElement addPipe( Pipe pipe, Map<String, Tap> sources )
    {
    FlowElement exit = pipe;

    if( pipe instanceof Checkpoint && checkpoints.containsKey( pipe.getName() ) )
      exit = checkpoints.get( pipe.getName() );

    if( containsVertex( pipe ) )
      return exit;

    graph.addVertex( pipe );

    Pipe[] previous = SubAssembly.unwind( pipe.getPrevious() );

    if( previous.length == 0 )
      {
      Tap source = sources.get( pipe.getName() );

      if( source == null )
        throw new CascadingException( "no source tap for head: " + pipe.getName() );

      if( !containsVertex( source ) )
        addEdge( Extent.HEAD, source );

      addEdge( source, pipe );
      }

    for( Pipe next : previous )
      addEdge( addPipe( next, sources ), pipe );

    if( exit != pipe )
      addEdge( pipe, exit );

    return exit;
    }

  public Map<String, Tap> getCheckpointsMap()
    {
    return Collections.unmodifiableMap( checkpoints );
    }

  @Override
  public FlowElementGraph copyElementGraph()
    {
    return new FlowElementGraph( copyGraph(), checkpoints );
    }
  }
