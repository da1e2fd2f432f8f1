/*
 * Cascading 2 factory that turns flows, steps, taps and slice stats into info objects for the
 * plugin. Each method picks a concrete info class by comparing the runtime class name of its
 * argument with fixed strings, so subclasses of the named classes fall through to the generic info
 * type. Hadoop steps get a HadoopFlowStepInfo, which calls back into createFlowSliceInfo and
 * createFlowNodeInfo to build its child slices and nodes.
 */
package driven.management.cascading2.info;

import cascading.flow.Flow;
import cascading.flow.FlowStep;
import cascading.stats.hadoop.HadoopSliceStats;
import cascading.tap.Tap;

import driven.management.cascading.info.FlowInfo;
import driven.management.cascading.info.FlowSliceInfo;
import driven.management.cascading.info.FlowStepInfo;
import driven.management.cascading.info.InfoFactory;
import driven.management.cascading.info.TapInfo;
import driven.management.cascading.info.TapInfoParam;
import driven.management.cascading.info.local.FileTapInfo;
import driven.management.cascading2.info.hadoop.HadoopFlowStepInfo;
import driven.management.cascading2.info.hadoop.HadoopTapInfo;
import driven.management.meta.ProcessType;
import driven.management.meta.TapKind;
import driven.management.util.ReflectUtil;

public class Cascading2InfoFactory extends InfoFactory {
    @Override
    public FlowInfo createFlowInfo(Flow flow) {
        return new Cascading2FlowInfo(this, flow);
    }

    @Override
    public FlowStepInfo createStepInfo(String appId, FlowStep flowStep) {
        // Exact name equality: a subclass of HadoopFlowStep or MapReduceFlowStep gets the plain
        // Cascading2FlowStepInfo.
        String name = flowStep.getClass().getName();
        if (name.equals("cascading.flow.hadoop.HadoopFlowStep") ||
           name.equals("cascading.flow.hadoop.MapReduceFlowStep")) {
            return new HadoopFlowStepInfo(this, appId, flowStep);
        }
        return new Cascading2FlowStepInfo(this, appId, flowStep);
    }

    @Override
    public TapInfo createTapInfo(
            String appId, String name, Tap child,
            Object conf, TapKind kind, String parentId,
            ProcessType parentType, String tags) {
        String typeName = child.getClass().getName();
        // One parameter object is shared by all three branches, so every tap info type gets the
        // same inputs.
        TapInfoParam tapInfoParam = new TapInfoParam(this, conf, child, kind, parentId, parentType, tags, name, appId);
        TapInfo returnValue;

        if (typeName.equals("cascading.tap.hadoop.Hfs")) {
            returnValue = new HadoopTapInfo(tapInfoParam);
        } else if (typeName.equals("cascading.tap.local.FileTap")) {
            returnValue = new FileTapInfo(tapInfoParam);
        } else {
            returnValue = new TapInfo(tapInfoParam);
        }

        // build() is called on whichever type was chosen, so the caller always receives a built
        // tap info.
        return returnValue.build();
    }

    @Override
    public FlowSliceInfo createFlowSliceInfo(
            FlowStep flowStep, Object flowNode, Object sliceStats,
            String id, String appId) {
        // A null sliceStats, or stats of any other class, takes the shorter constructor at the
        // end, which carries no job, task or kind values.
        if (sliceStats != null) {
            final String typeName = sliceStats.getClass().getName();
            if (typeName.equals("cascading.stats.hadoop.HadoopSliceStats")) {
                final String flowID = flowStep.getFlow().getID();
                final String stepID = flowStep.getID();
                // The job ID, task ID and kind are looked up by method name through ReflectUtil,
                // and the casts to String and Enum assume those result types. The task ID is
                // passed both as the process ID and as the last argument.
                final String parentProcessID = (String) ReflectUtil.invokeInstanceMethodIfExists(sliceStats, "getJobID");
                final String processID = (String) ReflectUtil.invokeInstanceMethodIfExists(sliceStats, "getTaskID");
                final Enum kind = (Enum) ReflectUtil.invokeInstanceMethodIfExists(sliceStats, "getKind");
                return new FlowSliceInfo(this, id, appId, flowID, stepID, null, parentProcessID, processID, kind, processID);
            }
        }
        return new FlowSliceInfo(appId, flowStep.getFlowID(), flowStep.getID(), null, id);
    }

    /**
     * HadoopFlowStepInfo casts its factory to this class to reach this method, so Hadoop step
     * infos need a Cascading2InfoFactory.
     */
    public Cascading2FlowNodeInfo createFlowNodeInfo(
            String appID, FlowStep flowStep,
            HadoopSliceStats.Kind kind) {
        return new Cascading2FlowNodeInfo(this, appID, flowStep, kind);
    }
}
