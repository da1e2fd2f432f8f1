/*
 * Describes one planner flow node inside its flow step. Identity and name come from the node,
 * while the flow ID and config come from the enclosing step. Tap descriptions are built by the
 * info factory with the node ID as parent and the step process type. Slice descriptions come from
 * the step's runtime stats, looked up by this node's ID.
 */
package driven.management.cascading3.info;

import cascading.flow.FlowNode;
import cascading.stats.FlowNodeStats;
import cascading.stats.FlowSliceStats;
import cascading.stats.FlowStepStats;
import cascading.tap.Tap;

import driven.management.cascading.info.FlowNodeInfo;
import driven.management.cascading.info.FlowSliceInfo;
import driven.management.cascading.info.InfoFactory;
import driven.management.cascading.info.TapInfo;
import driven.management.cascading.info.TapsInfo;
import driven.management.meta.ProcessType;
import driven.management.meta.TapKind;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class Cascading3FlowNodeInfo extends FlowNodeInfo<FlowNode> {

    public Cascading3FlowNodeInfo(InfoFactory infoFactory, String appId, FlowNode flowNode) {
        super(infoFactory, appId, flowNode.getFlowStep(), flowNode);
    }

    @Override
    public String getID() {
        return getFlowNode().getID();
    }

    @Override
    public String getName() {
        return getFlowNode().getName();
    }

    @Override
    public String getFlowID() {
        return getFlowStep().getFlow().getID();
    }

    @Override
    public String getProcessID() {
        // Nodes have no process ID of their own here, so null is returned.
        return null;
    }

    @Override
    public TapsInfo getSourceTapInfo() {
        // Source, sink and trap tap infos differ only in the node's tap set and the TapKind
        // passed.
        return getInfoFactory()
                .createTapsInfo(
                        getConfig(),
                        getFlowNode().getSourceTaps(),
                        TapKind.SOURCE,
                        getID(),
                        ProcessType.step,
                        getFlowStep().getFlow().getTags(),
                        getAppID());
    }

    @Override
    public TapsInfo getSinkTapInfo() {
        return getInfoFactory()
                .createTapsInfo(
                        getConfig(),
                        getFlowNode().getSinkTaps(),
                        TapKind.SINK,
                        getID(),
                        ProcessType.step,
                        getFlowStep().getFlow().getTags(),
                        getAppID());
    }

    @Override
    public TapsInfo getTrapTapInfo() {
        return getInfoFactory()
                .createTapsInfo(
                        getConfig(),
                        getFlowNode().getTraps(),
                        TapKind.TRAP,
                        getID(),
                        ProcessType.step,
                        getFlowStep().getFlow().getTags(),
                        getAppID());
    }

    @Override
    public Collection<FlowSliceInfo> getChildSliceInfoFromStats(FlowStepStats flowStepStats) {
        // Null stats, or a step with no node stats, yields an empty set.
        if (flowStepStats == null) {
            return Collections.emptySet();
        }

        List<FlowNodeStats> nodeStatsList = flowStepStats.getFlowNodeStats();

        if (nodeStatsList == null || nodeStatsList.isEmpty()) {
            return Collections.emptySet();
        }

        // Stats are matched on this node's ID; no match leaves the result an empty list.
        FlowNodeStats nodeStats = flowStepStats.getChildWith(getID());

        List<FlowSliceInfo> results = new ArrayList<FlowSliceInfo>();

        if (nodeStats != null) {
            // One FlowSliceInfo is made per child slice stats, with the slice stats' own ID as the
            // info ID.
            for (FlowSliceStats flowSliceStats : (List<FlowSliceStats>) nodeStats.getChildren()) {
                results.add(getInfoFactory()
                        .createFlowSliceInfo(flowStepStats.getFlowStep(), nodeStats.getFlowNode(), flowSliceStats, flowSliceStats.getID(), getAppID()));
            }
        }

        return results;
    }

    @Override
    public Collection<FlowSliceInfo> getChildSliceInfo() {
        // Without a step there are no stats to read, so an empty set is returned.
        if (getFlowStep() == null) {
            return Collections.emptySet();
        }

        return getChildSliceInfoFromStats(getFlowStep().getFlowStepStats());
    }

    @Override
    public Object getConfig() {
        return getFlowStep().getConfig();
    }

    public FlowNode getFlowNode() {
        return flowNode;
    }

    public TapInfo getTapInfo(Tap tap) {
        // Single-tap lookups get no name and TapKind.NOKIND, unlike the source, sink and trap
        // sets.
        return getInfoFactory().createTapInfo(getAppID(), null, tap, getConfig(), TapKind.NOKIND, getID(), ProcessType.step, getFlowStep().getFlow().getTags());
    }

    public Cascading3NodeElementGraphInfo getElementGraphInfo() {
        return new Cascading3NodeElementGraphInfo(this);
    }

    public Map<String, String> getProcessAnnotations() {
        // A missing node gives an empty map rather than null.
        return getFlowNode() != null ? getFlowNode().getProcessAnnotations() : Collections.EMPTY_MAP;
    }
}
