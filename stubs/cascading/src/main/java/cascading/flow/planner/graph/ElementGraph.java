// Stand-in for Cascading's ElementGraph: only the members the plug-in and the example call.
package cascading.flow.planner.graph;

import cascading.flow.FlowElement;
import cascading.flow.planner.Scope;
import cascading.pipe.Pipe;
import cascading.tap.Tap;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jgrapht.Graph;
import org.jgrapht.Graphs;
import org.jgrapht.graph.DirectedMultigraph;

/** Directed graph of flow elements (pipes and taps) joined by Scope edges, from HEAD to TAIL. */
public class ElementGraph
  {
  final Graph<FlowElement, Scope> graph;

  static Graph<FlowElement, Scope> newGraph()
    {
    return new DirectedMultigraph<>( null, null, false );
    }

  ElementGraph( Graph<FlowElement, Scope> graph )
    {
    this.graph = graph;
    }

  /**
   * The part of parent made of the given elements and the edges between them; HEAD leads to
   * those with no incoming edge here and those with no outgoing edge lead to TAIL.
   */
  public ElementGraph( ElementGraph parent, FlowElement... elements )
    {
    this( newGraph() );

    Set<FlowElement> members = new HashSet<>( Arrays.asList( elements ) );

    for( FlowElement element : elements )
      graph.addVertex( element );

    for( FlowElement element : elements )
      {
      for( Scope scope : parent.outgoingEdgesOf( element ) )
        {
        FlowElement target = parent.getEdgeTarget( scope );

        if( members.contains( target ) )
          graph.addEdge( element, target, scope );
        }
      }

    graph.addVertex( Extent.HEAD );
    graph.addVertex( Extent.TAIL );

    for( FlowElement element : elements )
      {
      if( graph.inDegreeOf( element ) == 0 )
        addEdge( Extent.HEAD, element );

      if( graph.outDegreeOf( element ) == 0 )
        addEdge( element, Extent.TAIL );
      }
    }

  void addEdge( FlowElement source, FlowElement target )
    {
    graph.addVertex( source );
    graph.addVertex( target );
    graph.addEdge( source, target, new Scope( nameOf( source ) ) );
    }

  private static String nameOf( FlowElement element )
    {
    if( element instanceof Pipe )
      return ( (Pipe) element ).getName();

    if( element instanceof Tap )
      return ( (Tap) element ).getIdentifier();

    return null;
    }

  public Set<FlowElement> vertexSet()
    {
    return graph.vertexSet();
    }

  public boolean containsVertex( FlowElement flowElement )
    {
    return graph.containsVertex( flowElement );
    }

  public int inDegreeOf( FlowElement flowElement )
    {
    return graph.inDegreeOf( flowElement );
    }

  public int outDegreeOf( FlowElement flowElement )
    {
    return graph.outDegreeOf( flowElement );
    }

  public Set<Scope> incomingEdgesOf( FlowElement flowElement )
    {
    return graph.incomingEdgesOf( flowElement );
    }

  public Set<Scope> outgoingEdgesOf( FlowElement flowElement )
    {
    return graph.outgoingEdgesOf( flowElement );
    }

  public FlowElement getEdgeSource( Scope scope )
    {
    return graph.getEdgeSource( scope );
    }

  public FlowElement getEdgeTarget( Scope scope )
    {
    return graph.getEdgeTarget( scope );
    }

  public List<FlowElement> predecessorListOf( FlowElement flowElement )
    {
    return Graphs.predecessorListOf( graph, flowElement );
    }

  public List<FlowElement> successorListOf( FlowElement flowElement )
    {
    return Graphs.successorListOf( graph, flowElement );
    }

  /** A new graph of the same elements and edges, so elements are hashed anew. */
  public ElementGraph copyElementGraph()
    {
    return new ElementGraph( copyGraph() );
    }

  Graph<FlowElement, Scope> copyGraph()
    {
    Graph<FlowElement, Scope> copy = newGraph();

    for( FlowElement element : graph.vertexSet() )
      copy.addVertex( element );

    for( Scope scope : graph.edgeSet() )
      copy.addEdge( graph.getEdgeSource( scope ), graph.getEdgeTarget( scope ), scope );

    return copy;
    }
  }
