// Part of the stand-in for Cascading written for this project: base of FlowStepGraph and FlowNodeGraph.
package cascading.flow.planner.process;

import cascading.flow.FlowElement;
import cascading.flow.planner.graph.ElementGraph;
import cascading.flow.planner.graph.ElementGraphs;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;
import java.util.function.Function;

import org.jgrapht.Graph;
import org.jgrapht.graph.DefaultDirectedGraph;
import org.jgrapht.traverse.TopologicalOrderIterator;

/**
 * Graph of processes: process A leads to process B when an element A ends with (no outgoing
 * edge in A's element graph, extents aside) is one B starts from (no incoming edge in B's).
 */
public abstract class ProcessGraph<Process>
  {
  private final Graph<Process, ProcessEdge> graph = new DefaultDirectedGraph<>( null, null, false );

  protected ProcessGraph( Collection<? extends Process> processes, Function<Process, ElementGraph> graphOf, Function<Process, String> idOf )
    {
    for( Process process : processes )
      graph.addVertex( process );

    for( Process source : processes )
      {
      ElementGraph sourceGraph = ElementGraphs.asExtentMaskedSubGraph( graphOf.apply( source ) );

      for( Process sink : processes )
        {
        if( sink == source )
          continue;

        ElementGraph sinkGraph = ElementGraphs.asExtentMaskedSubGraph( graphOf.apply( sink ) );

        for( FlowElement element : sourceGraph.vertexSet() )
          {
          if( sourceGraph.outDegreeOf( element ) == 0 && sinkGraph.containsVertex( element ) && sinkGraph.inDegreeOf( element ) == 0 )
            {
            graph.addEdge( source, sink, new ProcessEdge( idOf.apply( source ), idOf.apply( sink ), element ) );
            break;
            }
          }
        }
      }
    }

  public Set<Process> vertexSet()
    {
    return graph.vertexSet();
    }

  public Set<ProcessEdge> edgeSet()
    {
    return graph.edgeSet();
    }

  public Set<ProcessEdge> incomingEdgesOf( Process process )
    {
    return graph.incomingEdgesOf( process );
    }

  public Process getEdgeSource( ProcessEdge edge )
    {
    return graph.getEdgeSource( edge );
    }

  public Process getEdgeTarget( ProcessEdge edge )
    {
    return graph.getEdgeTarget( edge );
    }

  /** Every process after all processes that lead to it. */
  public Iterator<Process> getTopologicalIterator()
    {
    return new TopologicalOrderIterator<>( graph );
    }
  }
