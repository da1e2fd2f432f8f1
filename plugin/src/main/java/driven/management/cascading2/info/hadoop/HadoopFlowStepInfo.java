/*
 * Step info for Hadoop MapReduce steps that exposes the job as child nodes and task slices. Stats
 * come lazily from the step's FlowStepJob and are cached once found, and the process ID, status
 * URL and slice list all read from that cache. Nodes do not depend on stats: a mapper node is
 * always created, and a reducer node is added only when the JobConf asks for reduce tasks. Slice
 * and node objects are built through the Cascading2InfoFactory, so slices for mapper or reducer
 * tasks can be linked back to these node IDs when serialized.
 */
package driven.management.cascading2.info.hadoop;

import cascading.flow.FlowStep;
import cascading.flow.planner.BaseFlowStep;
import cascading.flow.planner.FlowStepJob;
import cascading.stats.FlowStepStats;
import cascading.stats.hadoop.HadoopSliceStats;
import cascading.stats.hadoop.HadoopStepStats;
import cascading.tap.Tap;

import driven.management.cascading.info.FlowNodeInfo;
import driven.management.cascading.info.FlowSliceInfo;
import driven.management.cascading.info.InfoFactory;
import driven.management.cascading2.info.Cascading2FlowStepInfo;
import driven.management.cascading2.info.Cascading2InfoFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.hadoop.mapred.JobConf;

public class HadoopFlowStepInfo extends Cascading2FlowStepInfo {

    /**
     * Stays null until the step job exists, and is set only once.
     */
    private HadoopStepStats stepStats;

    public HadoopFlowStepInfo(InfoFactory infoFactory, String appId,
            FlowStep flowStep) {
        super(infoFactory, appId, flowStep);
    }

    /** Caches the HadoopStepStats once the step job is available. */
    protected HadoopStepStats getStats() {
        if (stepStats != null) {
            return stepStats;
        }
        // The step is cast to BaseFlowStep. A null job result is not cached, so a later call tries
        // again.
        FlowStepJob flowStepJob = ((BaseFlowStep) flowStep).getFlowStepJob(null, null);
        if (flowStepJob == null) {
            return null;
        }
        stepStats = (HadoopStepStats) flowStepJob.getStepStats();
        return stepStats;
    }

    @Override
    public String getProcessID() {
        // The second getStats call returns the value cached by the first.
        if (getStats() == null) {
            return null;
        }
        return getStats().getJobID();
    }

    @Override
    public Collection<FlowSliceInfo> getChildSliceInfoFromStats(FlowStepStats inputStats) {
        // The stats argument must be HadoopStepStats or the cast fails.
        HadoopStepStats stepStats = (HadoopStepStats) inputStats;
        Map<String, HadoopSliceStats> taskStats = stepStats.getTaskStats();
        if (taskStats.isEmpty()) {
            // With no tasks the result is an empty Set, otherwise a List with one entry per task,
            // in the map's iteration order.
            return Collections.emptySet();
        }
        List<FlowSliceInfo> results = new ArrayList<>(taskStats.size());
        for (Map.Entry<String, HadoopSliceStats> entry : taskStats.entrySet()) {
            String sliceID = entry.getKey();
            HadoopSliceStats sliceStats = entry.getValue();
            // The task map key becomes the slice ID, and no flow node is passed.
            FlowSliceInfo flowSliceInfo = getInfoFactory().createFlowSliceInfo(
                    flowStep, null,
                    sliceStats,
                    sliceID,
                    appId);
            results.add(flowSliceInfo);
        }
        return results;

    }

    @Override
    public Collection<FlowNodeInfo> getChildNodeInfo() {
        // A LinkedHashSet keeps the mapper node before the reducer node.
        Set<FlowNodeInfo> results = new LinkedHashSet<>(); // preserve the order

        FlowNodeInfo mapperNode = ((Cascading2InfoFactory) getInfoFactory()).
                createFlowNodeInfo(getAppId(), flowStep, HadoopSliceStats.Kind.MAPPER);
        results.add(mapperNode);

        // For a map-only job (zero reduce tasks) only the mapper node is returned.
        JobConf jobConf = (JobConf) getConfig();
        if (jobConf.getNumReduceTasks() == 0) {
            return results;
        }

        FlowNodeInfo reducerNode = ((Cascading2InfoFactory) getInfoFactory()).
                createFlowNodeInfo(getAppId(), flowStep, HadoopSliceStats.Kind.REDUCER);
        results.add(reducerNode);
        return results;

    }

    @Override
    public Collection<FlowSliceInfo> getChildSliceInfo() {
        HadoopStepStats stepStats = getStats();
        if (stepStats == null) {
            return Collections.emptySet();
        }
        // captureDetail(false) is called on the stats before they are turned into slices, so the
        // conversion reads whatever detail that call gathers.
        stepStats.captureDetail(false);
        return getChildSliceInfoFromStats(stepStats);
    }

    @Override
    public String getStatusURL() {
        HadoopStepStats stepStats = getStats();
        if (stepStats == null) {
            return null;
        }
        return stepStats.getStatusURL();
    }

    /**
     * Sources and sinks come straight from the flow step.
     */
    protected Collection<Tap> getSources() {
        return flowStep.getSources();
    }

    protected Collection<Tap> getSinks() {
        return flowStep.getSinks();
    }
}
