/*
 * Adapts a Cascading 3 FlowStep to the shared FlowStepInfo model. The base class receives the
 * factory, app ID and step, and these overrides answer straight from that step. Node infos are
 * built through the base's InfoFactory, so each one carries the same app ID and step as this info.
 */
package driven.management.cascading3.info;

import cascading.flow.FlowNode;
import cascading.flow.FlowStep;
import cascading.flow.planner.process.FlowNodeGraph;
import cascading.tap.Tap;

import driven.management.cascading.info.FlowNodeInfo;
import driven.management.cascading.info.FlowStepInfo;
import driven.management.cascading.info.InfoFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Step info for Cascading 3: taps from the step itself, one node info per node of its node graph.
 */
public class Cascading3FlowStepInfo extends FlowStepInfo {

    public Cascading3FlowStepInfo(InfoFactory infoFactory, String appId, FlowStep flowStep) {
        super(infoFactory, appId, flowStep);
    }

    public FlowStep getFlowStep() {
        return flowStep;
    }

    @Override
    protected Collection<Tap> getSourceTaps() {
        return flowStep.getSourceTaps();
    }

    @Override
    protected Collection<Tap> getSinkTaps() {
        return flowStep.getSinkTaps();
    }

    /**
     * Nodes in the topological order of the step's node graph; none when the step has no graph.
     */
    @Override
    public Collection<FlowNodeInfo> getChildNodeInfo() {
        FlowNodeGraph flowNodeGraph = flowStep.getFlowNodeGraph();

        if (flowNodeGraph == null) {
            return Collections.emptySet();
        }

        List<FlowNodeInfo> results = new ArrayList<FlowNodeInfo>();
        // Each call builds a new list with fresh node infos from the factory; nothing is cached,
        // so two calls return distinct objects.
        Iterator<FlowNode> iterator = flowNodeGraph.getTopologicalIterator();

        while (iterator.hasNext()) {
            results.add(getInfoFactory().createFlowNodeInfo(appId, flowStep, iterator.next()));
        }

        return results;
    }

    public Map<String, String> getProcessAnnotations() {
        Map<String, String> annotations = flowStep.getProcessAnnotations();

        // A null annotation map from the step becomes an empty immutable map, so callers can
        // iterate without a null check.
        return annotations != null ? annotations : Collections.<String, String>emptyMap();
    }
}
