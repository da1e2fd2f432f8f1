/*
 * Creates the Cascading 3 info objects for flows, steps, nodes, taps and slices. Node infos take
 * their SliceKind from the step's runtime node stats when present. Tap infos choose a specialised
 * subclass by the tap's exact class name. Slice infos copy IDs and kind out of the slice stats.
 */
package driven.management.cascading3.info;

import cascading.flow.Flow;
import cascading.flow.FlowNode;
import cascading.flow.FlowStep;
import cascading.stats.FlowNodeStats;
import cascading.stats.FlowSliceStats;
import cascading.stats.FlowStepStats;
import cascading.tap.Tap;

import driven.management.cascading.info.FlowInfo;
import driven.management.cascading.info.FlowNodeInfo;
import driven.management.cascading.info.FlowSliceInfo;
import driven.management.cascading.info.FlowStepInfo;
import driven.management.cascading.info.InfoFactory;
import driven.management.cascading.info.TapInfo;
import driven.management.cascading.info.TapInfoParam;
import driven.management.meta.ProcessType;
import driven.management.meta.SliceKind;
import driven.management.meta.TapKind;
import driven.management.util.ReflectUtil;

public class Cascading3InfoFactory extends InfoFactory {
    @Override
    public FlowInfo createFlowInfo(Flow flow) {
        return new Cascading3FlowInfo(this, flow);
    }

    @Override
    public FlowStepInfo createStepInfo(String appId, FlowStep flowStep) {
        return new Cascading3FlowStepInfo(this, appId, flowStep);
    }

    @Override
    public FlowNodeInfo createFlowNodeInfo(String appID, FlowStep flowStep, Object node) {
        FlowNode flowNode = (FlowNode) node;
        // No step stats yet, or none of their children for this node ID, means no node stats.
        FlowStepStats flowStepStats = flowStep.getFlowStepStats();
        FlowNodeStats flowNodeStats = flowStepStats == null ? null : flowStepStats.getChildWith(flowNode.getID());
        FlowNodeInfo info = new Cascading3FlowNodeInfo(this, appID, flowNode);
        String kind = flowNodeStats == null ? null : flowNodeStats.getKind();

        // The kind string has to match a SliceKind constant name exactly; valueOf throws
        // IllegalArgumentException for any other value. A null kind, as without node stats, leaves
        // the kind unset.
        if (kind != null) {
            info.setKind(SliceKind.valueOf(kind));
        }

        return info;
    }

    @Override
    public TapInfo createTapInfo(String appId, String name, Tap child, Object config, TapKind tapKind, String parentId, ProcessType parentType, String tags) {
         TapInfoParam tapInfoParam = new TapInfoParam(this, config, child, tapKind, parentId, parentType, tags, name, appId);
         // Exact class-name match: a subclass of Hfs or FileTap falls to the generic TapInfo. The
         // specialised classes are named as strings and built by ReflectUtil, passing the single
         // TapInfoParam.
         String className = child.getClass().getName();
         TapInfo returnValue;

         if(className.equals("cascading.tap.hadoop.Hfs")){
             returnValue = (TapInfo) ReflectUtil.newInstance("driven.management.cascading3.info.hfs.HfsTapInfo", tapInfoParam);
         }else if(className.equals("cascading.tap.local.FileTap")){
             returnValue = (TapInfo) ReflectUtil.newInstance("driven.management.cascading.info.local.FileTapInfo", tapInfoParam);
         }else {
             returnValue = new TapInfo(tapInfoParam);
         }
         // build is called on every path, so callers always receive a built TapInfo.
         return returnValue.build();

    }

    @Override
    public FlowSliceInfo createFlowSliceInfo(FlowStep flowStep, Object flowNode, Object sliceStats, String id, String appId) {
        FlowSliceStats flowSliceStats = (FlowSliceStats) sliceStats;
        String flowID = flowStep.getFlow().getID();
        String stepID = flowStep.getID();
        String nodeID = ((FlowNode)flowNode).getID();
        // The slice's process step ID becomes the parent process ID.
        String parentProcessID = flowSliceStats.getProcessStepID();
        String processID = flowSliceStats.getProcessSliceID();
        Enum kind = flowSliceStats.getKind();
        // The process slice ID serves as both processID and name.
        String name = flowSliceStats.getProcessSliceID();
        return new FlowSliceInfo(this, id, appId, flowID, stepID, nodeID, parentProcessID, processID, kind, name);
    }

}
