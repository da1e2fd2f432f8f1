// Stand-in for Cascading's ElementGraphs: only the members the plug-in and the example call.
package cascading.flow.planner.graph;

import cascading.flow.FlowElement;
import cascading.pipe.Pipe;
import cascading.tap.Tap;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.jgrapht.graph.MaskSubgraph;
import org.jgrapht.traverse.TopologicalOrderIterator;

public class ElementGraphs
  {
  /** Every element after all elements that lead to it; fails with IllegalArgumentException on a cycle. */
  public static Iterator<FlowElement> getTopologicalIterator( ElementGraph graph )
    {
    return new TopologicalOrderIterator<>( graph.graph );
    }

  /** A live view of the graph without its HEAD and TAIL extents and their edges. */
  public static ElementGraph asExtentMaskedSubGraph( ElementGraph graph )
    {
    return new ElementGraph( new MaskSubgraph<>( graph.graph, vertex -> vertex instanceof Extent, edge -> false ) );
    }
  
  /** The taps the graph reads from: those with no incoming edge, extents aside. */
  public static Set<Tap> findSources( ElementGraph graph )
    {
    return findTaps( graph, true );
    }

  /** The taps the graph writes to: those with no outgoing edge, extents aside. */
  public static Set<Tap> findSinks( ElementGraph graph )
    {
    return findTaps( graph, false );
    }

  private static Set<Tap> findTaps( ElementGraph graph, boolean sources )
    {
    ElementGraph masked = asExtentMaskedSubGraph( graph );
    Set<Tap> taps = new LinkedHashSet<>();

    for( FlowElement element : masked.vertexSet() )
      {
      if( element instanceof Tap && ( sources ? masked.inDegreeOf( element ) : masked.outDegreeOf( element ) ) == 0 )
        taps.add( (Tap) element );
      }

    return taps;
    }

  /** The traps (by branch name) bound to the branches of the pipes in the graph. */
  public static Set<Tap> findTraps( ElementGraph graph, Map<String, Tap> traps )
    {
    Set<Tap> found = new LinkedHashSet<>();

    for( FlowElement element : graph.vertexSet() )
      {
      if( element instanceof Pipe && traps.containsKey( ( (Pipe) element ).getName() ) )
        found.add( traps.get( ( (Pipe) element ).getName() ) );
      }

    return found;
    }
  }
