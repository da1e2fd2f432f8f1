package driven.management.cascading2.info;

import cascading.flow.Flow;

import driven.management.cascading.info.ElementGraphInfo;
import driven.management.cascading.info.FlowInfo;
import driven.management.cascading.info.InfoFactory;

/**
 * Flow info for Cascading 2, whose flows expose no step or element graph: the flow document is
 * written without a graph.
 */
public class Cascading2FlowInfo extends FlowInfo<Object, Object> {

    public Cascading2FlowInfo(InfoFactory infoFactory, Flow flow) {
        super(infoFactory, flow);
    }

    @Override
    public Object getStepGraph() {
        return null;
    }

    @Override
    public Object getPipeGraph() {
        return null;
    }

    @Override
    public boolean hasGraphInfo() {
        return false;
    }

    @Override
    public ElementGraphInfo getElementGraphInfo() {
        return null;
    }
}
