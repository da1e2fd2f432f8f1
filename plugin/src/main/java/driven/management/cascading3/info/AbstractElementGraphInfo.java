/*
 * Shared graph queries for element-graph views built on Cascading's planner graphs. Subclasses
 * supply the element graph, the owning info object, source lookup by name, the checkpoint map and
 * the element and step iterators. The methods here combine those with the flow step graph given to
 * the constructor. From them they list step edges, element edges, tap roles, checkpoints, and the
 * edges entering or leaving each SubAssembly. Element queries read whatever getGraph returns at
 * the time of each call, so a subclass that replaces its graph is seen on the next call.
 */
package driven.management.cascading3.info;

import cascading.flow.FlowElement;
import cascading.flow.FlowStep;
import cascading.flow.planner.Scope;
import cascading.flow.planner.graph.ElementGraph;
import cascading.flow.planner.graph.ElementGraphs;
import cascading.flow.planner.process.FlowStepGraph;
import cascading.flow.planner.process.ProcessEdge;
import cascading.pipe.Pipe;
import cascading.pipe.SubAssembly;
import cascading.property.ConfigDef;
import cascading.tap.Tap;

import driven.management.cascading.info.ElementGraphInfo;
import driven.management.cascading.info.Info;
import driven.management.info.TapRole;
import driven.management.util.CascadingUtil;
import driven.management.util.ReflectUtil;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class AbstractElementGraphInfo<I extends Info, Graph extends ElementGraph> extends ElementGraphInfo {

    /**
     * Step graph of the whole flow; when it is null, getStepEdges skips every step and returns an
     * empty map.
     */
    FlowStepGraph flowStepGraph;

    public FlowStepGraph getFlowStepGraph() {
        return this.flowStepGraph;
    }


    /**
     * Every element query below calls this afresh rather than caching the result, so a subclass
     * may swap its graph between calls.
     */
    public abstract <Graph extends ElementGraph> Graph getGraph();


    public abstract <I extends Info> I getInfo();

    /**
     * Resolves a source tap by name; used when a SubAssembly's pipe chain never reaches a vertex
     * of the graph, so the head pipe's name stands for the tap feeding it.
     */
    public abstract Tap getSource(String ident);

    public AbstractElementGraphInfo(FlowStepGraph flowStepGraph) {
        this.flowStepGraph = flowStepGraph;
    }

    // common methods
    @Override
    public Map<String, Object> getStepEdges() {
        // Keys come from makeID of the source and target steps; the LinkedHashMap keeps the order
        // in which getStepIterator yields targets, and a repeated key keeps the later edge.
        Map<String, Object> processEdges = new LinkedHashMap<String, Object>();
        Iterator<FlowStep> iterator = getStepIterator();
        while (iterator.hasNext()) {
            FlowStep target = iterator.next();
            if(getFlowStepGraph() == null) {
                continue;
            }
            // Only incoming edges are read for each step, so every edge is recorded once, under
            // its target.
            Set<ProcessEdge> edges = getFlowStepGraph().incomingEdgesOf(target);
            for (ProcessEdge edge : edges) {
                processEdges.put(
                        makeID(
                                getFlowStepGraph().getEdgeSource(edge),
                                target),
                        edge
                );
            }
        }
        return processEdges;
    }

    @Override
    public FlowStep getStepEdgeSource(Object edge) {
        return getFlowStepGraph().getEdgeSource((ProcessEdge) edge);
    }

    @Override
    public FlowStep getStepEdgeTarget(Object edge) {
        return getFlowStepGraph().getEdgeTarget((ProcessEdge) edge);
    }

    @Override
    public TapRole getTapRole(Tap tap) {
        return getTapRole(getGraph(), tap);
    }

    /**
     * Returns the first vertex the graph's own lookup no longer finds, as happens when an
     * element's equals or hashCode result changes after insertion; null when every vertex is
     * found.
     */
    protected FlowElement findBadElement(ElementGraph graph) {
        Set<FlowElement> vertexSet = graph.vertexSet();

        for (FlowElement flowElement : vertexSet) {
            if (!graph.containsVertex(flowElement)) {
                return flowElement;
            }
        }

        return null;
    }



    @Override
    public boolean isAnonymousCheckpoint(Tap tap) {
        // An anonymous checkpoint is a temporary tap whose DEFAULT-mode config properties carry
        // the cascading.checkpoint key; any missing link in that chain answers false.
        if (!tap.isTemporary()) {
            return false;
        }

        if (!tap.hasConfigDef()) {
            return false;
        }

        ConfigDef configDef = tap.getConfigDef();

        // ConfigDef's private config field is read by reflection; a null result ends the check
        // with false.
        Map<ConfigDef.Mode, Map<String, String>> map = (Map<ConfigDef.Mode, Map<String, String>>) ReflectUtil.returnInstanceFieldIfExists(configDef, "config");

        if (map == null) {
            return false;
        }

        Map<String, String> prop = map.get(ConfigDef.Mode.DEFAULT);

        if (prop == null) {
            return false;
        }

        // implict scheme
        return prop.containsKey("cascading.checkpoint");
    }

    @Override
    public boolean isUserCheckpoint(Tap tap) {
        // User checkpoints are the non-temporary taps listed as values of getCheckpointsMap;
        // membership uses the tap's equals.
        if (tap.isTemporary()) {
            return false;
        }

        if (getCheckpointsMap() == null) {
            return false;
        }

        if (getCheckpointsMap().values().isEmpty()) {
            return false;
        }

        return getCheckpointsMap().values().contains(tap);
    }

    /**
     * Null stands for no pipes, so callers can loop over the result without a null check.
     */
    public Pipe[] unwindSafe(Pipe[] pipes) {
        if (pipes == null) {
            return new Pipe[0];
        }

        return SubAssembly.unwind(pipes);
    }

    @Override
    public Set<FlowElement> addParents(Set<FlowElement> parents, FlowElement parent) {
        if (!(parent instanceof Pipe)) {
            return parents;
        }

        parent = CascadingUtil.getParentFor((Pipe) parent);

        if (parent == null) {
            return parents;
        }

        parents.add(parent);

        return addParents(parents, parent);
    }

    public TapRole getTapRole(ElementGraph graph, Tap tap) {
        // The extent-masked view hides the planner's head and tail extents, so a tap fed only by
        // the head has in-degree 0 there. Source is tested first: a tap with no edges at all
        // counts as a source, and one with edges both in and out is intermediate.
        ElementGraph extentMaskedSubGraph = ElementGraphs.asExtentMaskedSubGraph(graph);

        if (extentMaskedSubGraph.inDegreeOf(tap) == 0) {
            return TapRole.source;
        }

        if (extentMaskedSubGraph.outDegreeOf(tap) == 0) {
            return TapRole.sink;
        }

        return TapRole.intermediate;
    }

    @Override
    public List<FlowElement> getPredecessors(FlowElement element) {
        return getGraph().predecessorListOf(element);
    }

    @Override
    public List<FlowElement> getSuccessors(FlowElement element) {
        return getGraph().successorListOf(element);
    }

    @Override
    public List<Scope> getElementEdges() {
        // Edges are grouped by target in topological order, so every edge into an element comes
        // before any edge out of it. A null graph gives an empty list.
        List<Scope> edges = new LinkedList<Scope>();
        ElementGraph elementGraph = getGraph();
        if (elementGraph == null) {
            return edges;
        }
        Iterator<FlowElement> iterator = ElementGraphs.getTopologicalIterator(getGraph());

        while (iterator.hasNext()) {
            edges.addAll(getGraph().incomingEdgesOf(iterator.next()));
        }

        return edges;
    }

    @Override
    public FlowElement getEdgeSource(Scope edge) {
        return getGraph().getEdgeSource(edge);
    }

    @Override
    public FlowElement getEdgeTarget(Scope edge) {
        return getGraph().getEdgeTarget(edge);
    }

    /**
     * Gets a map of incoming edges for all SubAssemblies
     *
     * @return - incoming edges
     */
    @Override
    public Map<Scope, SubAssembly> getIncomingAssemblyEdges() {
        // For each SubAssembly, the pipes in its private previous field (read by reflection,
        // flattened by unwindSafe) are traced back to a vertex of this graph. That vertex's
        // outgoing edges are then mapped to the assembly. A scope reached from two assemblies
        // keeps the later one in iteration order.
        Map<Scope, SubAssembly> results = new LinkedHashMap<Scope, SubAssembly>();
        Iterator<FlowElement> iterator = getElementIterator();

        while (iterator.hasNext()) {
            FlowElement flowElement = iterator.next();

            if (!(flowElement instanceof SubAssembly)) {
                continue;
            }

            SubAssembly assembly = (SubAssembly) flowElement;
            Pipe[] previous = unwindSafe((Pipe[]) ReflectUtil.returnInstanceFieldIfExistsSafe(assembly, "previous"));

            for (Pipe tail : previous) {
                // found outside the slice
                while (true) {
                    if (getGraph().containsVertex(tail)) {
                        break;
                    }

                    if (tail.getPrevious().length == 0) {
                        break;
                    }
                    tail = tail.getPrevious()[0];
                }

                Set<Scope> outgoingEdgesOf;

                if (getGraph().containsVertex(tail)) {
                    outgoingEdgesOf = getGraph().outgoingEdgesOf(tail);
                } else {
                    // No vertex was found, so tail is a head pipe; its name looks up the source
                    // tap, and that tap's edges leaving it in this graph are taken instead.
                    outgoingEdgesOf = getGraph().outgoingEdgesOf(getSource(tail.getName()));
                }

                for (Scope scope : outgoingEdgesOf) {
                    results.put(scope, assembly);
                }
            }
        }

        return results;
    }

    /**
     * Gets a map of outgoing edges for all SubAssemblies.
     *
     * @return - outgoing
     */
    @Override
    public Map<Scope, SubAssembly> getOutgoingAssemblyEdges() {
        Map<Scope, SubAssembly> results = new LinkedHashMap<Scope, SubAssembly>();
        Iterator<FlowElement> iterator = getElementIterator();

        while (iterator.hasNext()) {
            FlowElement flowElement = iterator.next();

            if (!(flowElement instanceof SubAssembly)) {
                continue;
            }

            SubAssembly assembly = (SubAssembly) flowElement;
            // Same trace as getIncomingAssemblyEdges, but starting from the assembly's tails field
            // rather than previous; the edges leaving those tails in this graph become the
            // assembly's outgoing edges.
            Pipe[] tails = unwindSafe((Pipe[]) ReflectUtil.returnInstanceFieldIfExists(assembly, "tails"));

            for (Pipe tail : tails) {
                // found outside the slice
                while (true) {
                    if (getGraph().containsVertex(tail)) {
                        break;
                    }

                    if (tail.getPrevious().length == 0) {
                        break;
                    }
                    tail = tail.getPrevious()[0];
                }

                Set<Scope> outgoingEdgesOf;
                if (getGraph().containsVertex(tail)) {
                    outgoingEdgesOf = getGraph().outgoingEdgesOf(tail);
                } else {
                    outgoingEdgesOf = getGraph().outgoingEdgesOf(getSource(tail.getName()));
                }

                for (Scope scope : outgoingEdgesOf) {
                    results.put(scope, assembly);
                }
            }
        }

        return results;
    }
}
