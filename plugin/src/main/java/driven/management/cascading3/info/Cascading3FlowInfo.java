/*
 * Cascading 3 flow wrapper: the step and element graphs are fetched from the flow through Flows on
 * every call. Each getElementGraphInfo call builds a new Cascading3FlowElementGraphInfo over this
 * info, which reads both graphs once at construction.
 */
package driven.management.cascading3.info;

import cascading.flow.Flow;
import cascading.flow.Flows;
import cascading.flow.planner.PlannerInfo;
import cascading.flow.planner.graph.FlowElementGraph;
import cascading.flow.planner.process.FlowStepGraph;

import driven.management.cascading.info.ElementGraphInfo;
import driven.management.cascading.info.FlowInfo;
import driven.management.cascading.info.InfoFactory;

public class Cascading3FlowInfo extends FlowInfo<FlowStepGraph, FlowElementGraph> {

    public Cascading3FlowInfo(InfoFactory infoFactory, Flow flow) {
        super(infoFactory, flow);
    }

    @Override
    public FlowStepGraph getStepGraph() {
        return Flows.getStepGraphFrom(flow);
    }

    @Override
    public FlowElementGraph getPipeGraph() {
        return Flows.getFlowElementGraphFrom(flow);
    }

    @Override
    public ElementGraphInfo getElementGraphInfo() {
        return new Cascading3FlowElementGraphInfo(this);
    }

    public PlannerInfo getPlannerInfo() {
        return flow.getPlannerInfo();
    }
}
