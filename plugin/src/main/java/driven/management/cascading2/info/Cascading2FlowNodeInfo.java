/*
 * Builds the synthetic node record for one slice kind (such as mapper or reducer) of a Cascading 2
 * flow step. The constructor derives a fixed ID from the app, flow and step IDs plus the kind, and
 * the slice serializer recomputes the same ID through makeID to link slices to this node.
 */
package driven.management.cascading2.info;

import cascading.flow.FlowStep;
import cascading.stats.hadoop.HadoopSliceStats;
import cascading.util.Util;

import driven.management.cascading.info.FlowNodeInfo;
import driven.management.cascading.info.InfoFactory;

/** Node info for a HadoopSliceStats.Kind of a flow step. */
public class Cascading2FlowNodeInfo extends FlowNodeInfo {
    /**
     * Computed once in the constructor and returned by getID.
     */
    final String id;

    public Cascading2FlowNodeInfo(
            InfoFactory infoFactory,
            String appID, FlowStep flowStep,
            HadoopSliceStats.Kind kind) {
        super(infoFactory, appID, flowStep, null);
        // getFlowID reads getFlowStep(), so this line relies on the super constructor having
        // already stored flowStep.
        this.id = makeID(appID, getFlowID(), flowStep.getID(), kind);
        this.kind = kind;
    }

    /**
     * Concatenates the three IDs, the kind's name and its ordinal digits with no separator and
     * passes the result to Util.createID, so equal inputs always give the same node ID.
     */
    public static String makeID(String appID, String flowID, String flowStepID, HadoopSliceStats.Kind kind) {
        return Util.createID(appID + flowID + flowStepID + kind.name() + kind.ordinal());
    }

    @Override
    public String getID() {
        return id;
    }

    /**
     * Taken from the step rather than a stored flow, so node and step agree on the flow.
     */
    @Override public String getFlowID() {
        return getFlowStep().getFlowID();
    }
}
