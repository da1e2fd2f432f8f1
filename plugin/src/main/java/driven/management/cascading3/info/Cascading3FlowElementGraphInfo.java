/*
 * Flow-level element-graph view: the whole flow's element graph and step graph are taken from a
 * Cascading3FlowInfo at construction. Topological walks go through getTopologicalIteratorRetry,
 * which copies the graph when iteration fails. For the flow graph it keeps that copy in
 * flowElementGraph, so later getGraph calls see it. getStepID lazily builds a map from each
 * element to the IDs of every step whose graph contains it.
 */
package driven.management.cascading3.info;

import cascading.flow.FlowElement;
import cascading.flow.FlowStep;
import cascading.flow.planner.BaseFlowStep;
import cascading.flow.planner.Scope;
import cascading.flow.planner.graph.ElementGraph;
import cascading.flow.planner.graph.ElementGraphs;
import cascading.flow.planner.graph.Extent;
import cascading.flow.planner.graph.FlowElementGraph;
import cascading.tap.Tap;
import cascading.util.TraceUtil;

import driven.com.google.common.collect.ArrayListMultimap;
import driven.management.cascading.info.TapInfo;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Cascading3FlowElementGraphInfo extends AbstractElementGraphInfo<Cascading3FlowInfo, FlowElementGraph> {
    private static final Logger LOG = LoggerFactory.getLogger(Cascading3FlowElementGraphInfo.class);

    private Cascading3FlowInfo flowInfo;
    private FlowElementGraph flowElementGraph;
    /**
     * Built on the first getStepID call and never rebuilt; an element found in several steps holds
     * several IDs.
     */
    private ArrayListMultimap<FlowElement, String> elementStepMap;

    public Cascading3FlowElementGraphInfo(Cascading3FlowInfo flowInfo) {
        super(flowInfo.getStepGraph());
        this.flowInfo = flowInfo;
        this.flowElementGraph = flowInfo.getPipeGraph();
    }

    @Override
    public FlowElementGraph getGraph() {
        return flowElementGraph;
    }

    @Override
    public Cascading3FlowInfo getInfo() {
        return flowInfo;
    }

    @Override
    public Map<String, Tap> getCheckpointsMap() {
        return getGraph().getCheckpointsMap();
    }

    @Override
    public TapInfo getTapInfo(Tap tap) {
        return getInfo().getTapInfo(tap);
    }

    @Override
    public Iterator<FlowStep> getStepIterator() {
        return getFlowStepGraph().getTopologicalIterator();
    }

    @Override
    public Tap getSource(String ident) {
        return getInfo().getSourceFor(ident);
    }

    @Override
    public Iterator<FlowElement> getElementIterator() {
        Iterator<FlowElement> flowElementIterator = getTopologicalIteratorRetry(getGraph(), true);

        return getAllFlowElements(flowElementIterator).iterator();

    }

    private Set<FlowElement> getAllFlowElements(Iterator<FlowElement> flowElementIterator) {
        // Extents are dropped, and each element is preceded by its enclosing parents on first
        // sight. The LinkedHashSet keeps first-seen order without duplicates.
        Set<FlowElement> values = new LinkedHashSet<FlowElement>();

        while (flowElementIterator.hasNext()) {
            FlowElement element = flowElementIterator.next();

            if (element instanceof Extent) {
                continue;
            }

            addParents(values, element);
            values.add(element);
        }

        return values;
    }

    @Override
    public List<Scope> getElementEdges() {
        // Uses the retry walk instead of the inherited one; the walk may replace flowElementGraph
        // before the loop, so getGraph is called for each element rather than held in a local.
        List<Scope> edges = new LinkedList<Scope>();

        Iterator<FlowElement> iterator = getTopologicalIteratorRetry(getGraph(), true);

        while (iterator.hasNext()) {
            edges.addAll(getGraph().incomingEdgesOf(iterator.next()));
        }

        return edges;
    }

    @Override
    public List<String> getStepID(FlowElement element) {
        if (elementStepMap == null) {
            elementStepMap = ArrayListMultimap.create();

            Set<FlowStep> flowSteps = getFlowStepGraph().vertexSet();

            for (FlowStep flowStep : flowSteps) {
                String id = flowStep.getID();
                Set<FlowElement> elements = getAllFlowElements(getElementIterator((BaseFlowStep) flowStep));

                for (FlowElement flowElement : elements) {
                    elementStepMap.put(flowElement, id);
                }
            }
        }

        // An element found in no step gives an empty list, per Guava's multimap get.
        return elementStepMap.get(element);
    }

    private Iterator<FlowElement> getElementIterator(BaseFlowStep flowStep) {
        ElementGraph graph = flowStep.getElementGraph();
        // false keeps a step's graph from replacing the flow-level flowElementGraph.
        return getTopologicalIteratorRetry(graph, false);
    }

    private Iterator<FlowElement> getTopologicalIteratorRetry(ElementGraph graph, boolean updateFlowElementGraph) {
        // Up to six attempts, the first plus five retries on fresh copies. Trace: attempts fail
        // with i at 0 through 4, each logging a retry; the sixth fails with i at 5, so an empty
        // iterator is returned.
        int i = 0;

        while (true) {
            try {
                return ElementGraphs.getTopologicalIterator(graph);
            } catch (IllegalArgumentException exception) {
                if (LOG.isInfoEnabled()) {
                    FlowElement flowElement = findBadElement(graph);
                    LOG.info(TraceUtil.formatTrace(flowElement, "element changed state affecting #equals/#hashCode results"));
                }

                // A copy rebuilds the graph's indexes, so elements whose hash changed are stored
                // under their current values.
                graph = graph.copyElementGraph();

                if (i++ < 5) {
                    LOG.debug("rehashing element graph, retry {}", i);
                } else {
                    return Collections.<FlowElement>emptySet().iterator();
                }
            } finally {
                // Runs on every exit, success or not, so the flow graph field follows the latest
                // copy; this only happens when the graph is itself a FlowElementGraph.
                if (updateFlowElementGraph && graph instanceof FlowElementGraph) {
                    flowElementGraph = (FlowElementGraph) graph;
                }
            }
        }
    }
}
