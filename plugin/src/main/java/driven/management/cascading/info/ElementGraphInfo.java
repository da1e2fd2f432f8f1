package driven.management.cascading.info;

import cascading.flow.FlowElement;
import cascading.flow.FlowStep;
import cascading.flow.planner.Scope;
import cascading.pipe.SubAssembly;
import cascading.tap.Tap;
import cascading.util.Util;

import driven.management.info.TapRole;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A view over the element graph of a flow or a node, as the element graph document is written
 * from it: the elements in order with the steps holding them, the element edges, the step edges
 * and the edges entering and leaving sub-assemblies.
 */
public abstract class ElementGraphInfo
  {
  /**
   * Elements in iteration order, each after the sub-assemblies enclosing it.
   */
  public abstract Iterator<FlowElement> getElementIterator();

  /**
   * Ids of the steps that hold the element.
   */
  public abstract List<String> getStepID( FlowElement element );

  public abstract Set<FlowElement> addParents( Set<FlowElement> parents, FlowElement parent );

  public abstract List<FlowElement> getPredecessors( FlowElement element );

  public abstract List<FlowElement> getSuccessors( FlowElement element );

  public abstract List<Scope> getElementEdges();

  public abstract FlowElement getEdgeSource( Scope edge );

  public abstract FlowElement getEdgeTarget( Scope edge );

  public abstract Map<Scope, SubAssembly> getIncomingAssemblyEdges();

  public abstract Map<Scope, SubAssembly> getOutgoingAssemblyEdges();

  public abstract Iterator<FlowStep> getStepIterator();

  /**
   * Step edges keyed by {@link #makeID(FlowStep, FlowStep)} of their two ends.
   */
  public abstract Map<String, Object> getStepEdges();

  public abstract FlowStep getStepEdgeSource( Object edge );

  public abstract FlowStep getStepEdgeTarget( Object edge );

  public abstract TapInfo getTapInfo( Tap tap );

  public abstract TapRole getTapRole( Tap tap );

  public abstract Map<String, Tap> getCheckpointsMap();

  /**
   * A temporary tap the planner placed as a checkpoint.
   */
  public abstract boolean isAnonymousCheckpoint( Tap tap );

  /**
   * A tap the user named as a checkpoint.
   */
  public abstract boolean isUserCheckpoint( Tap tap );

  /**
   * The same two steps always give the same id; the order of the two matters.
   */
  public String makeID( FlowStep source, FlowStep target )
    {
    return Util.createID( source.getID() + "->" + target.getID() );
    }
  }
