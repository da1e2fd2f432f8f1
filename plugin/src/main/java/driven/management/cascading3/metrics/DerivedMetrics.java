package driven.management.cascading3.metrics;

import cascading.stats.CascadingStats;
import cascading.stats.FlowNodeStats;
import cascading.stats.FlowSliceStats;
import cascading.stats.FlowStats;
import cascading.stats.FlowStepStats;

import driven.com.fasterxml.jackson.core.JsonGenerator;
import driven.management.meta.SliceKind;
import driven.management.meta.StatsFields;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Values roll up from slices to nodes, steps and flows. A null field means no data, and it is left
 * out of the output.
 */
public class DerivedMetrics {

    final static Logger LOG = LoggerFactory.getLogger(DerivedMetrics.class);

    public Long countSlices = null;
    public Long countMappers = null;
    public Long countReducers = null;
    public Long countPartitions = null;
    public Long countSplits = null;
    public Long taskRetries = null;
    public Long totalSliceRunTime = null;
    public Double effectiveParallelism = null;

    public DerivedMetrics() {
    }

    /**
     * Each slice counts once. A SPLIT also counts as a mapper, and a PARTITIONED slice also counts
     * as a reducer.
     */
    public DerivedMetrics(FlowSliceStats flowSliceStats) {
        countSlices = 1L;
        if (flowSliceStats.getKind() != null) {
            SliceKind sliceKind = null;
            // Kinds are matched by enum name. A kind missing from SliceKind leaves every kind
            // count null.
            try {
                sliceKind = SliceKind.valueOf(flowSliceStats.getKind().name());
            } catch (Throwable ignore) {
                LOG.debug("unknown slice kind: {}", flowSliceStats.getKind());
            }
            if (sliceKind != null) {
                switch (sliceKind) {
                    case MAPPER:
                        countMappers = 1L;
                        break;
                    case SPLIT:
                        countSplits = 1L;
                        countMappers = 1L;
                        break;
                    case REDUCER:
                        countReducers = 1L;
                        break;
                    case PARTITIONED:
                        countPartitions = 1L;
                        countReducers = 1L;
                        break;
                }
            }
        }
        // Every recorded attempt is counted, including the first.
        taskRetries = (long) flowSliceStats.getAttempts().size();
        // A slice that never started contributes 0. A started but unfinished slice is measured up
        // to now, so start 1000 with now 5000 gives 4000, and the value grows while it runs.
        long startTime = flowSliceStats.getProcessStartTime() > 0 ? flowSliceStats.getProcessStartTime() : 0;
        long doneTime = flowSliceStats.getProcessFinishTime() > 0 ? flowSliceStats.getProcessFinishTime() : System.currentTimeMillis();
        totalSliceRunTime = startTime > 0 ? (doneTime - startTime) : 0;
    }

    public DerivedMetrics(FlowNodeStats flowNodeStats) {
        for (FlowSliceStats slice : flowNodeStats.getChildren()) {
            add(new DerivedMetrics(slice));
        }
        calculateEffectiveParallelism(flowNodeStats);
    }

    public DerivedMetrics(FlowStepStats flowStepStats) {
        for (FlowNodeStats child : flowStepStats.getChildren()) {
            add(new DerivedMetrics(child));
        }
        calculateEffectiveParallelism(flowStepStats);
    }

    public DerivedMetrics(FlowStats flowStats) {
        for (FlowStepStats flowStepStats : flowStats.getChildren()) {
            add(new DerivedMetrics(flowStepStats));
        }
        calculateEffectiveParallelism(flowStats);
    }

    /**
     * Parallelism is summed slice time over wall duration, so four slices of 30s each within 60s
     * give 2.0.
     */
    private void calculateEffectiveParallelism(CascadingStats cascadingStats) {
        long currentDuration = cascadingStats.getCurrentDuration();
        calculateEffectiveParallelism(currentDuration);
    }

    private void calculateEffectiveParallelism(long currentDuration) {
        // A zero or negative duration, or no slice time at all, leaves the previous value, which
        // avoids dividing by zero.
        if (currentDuration > 0 && totalSliceRunTime != null) {
            effectiveParallelism = (double) totalSliceRunTime / (double) currentDuration;
        }
    }

    /**
     * Parallelism is a ratio and cannot be summed, so it is not touched here. Use addWithDuration
     * to recompute it.
     */
    public void add(DerivedMetrics operand) {
        countMappers = sum(countMappers, operand.countMappers);
        countSplits = sum(countSplits, operand.countSplits);
        countReducers = sum(countReducers, operand.countReducers);
        countPartitions = sum(countPartitions, operand.countPartitions);
        countSlices = sum(countSlices, operand.countSlices);
        taskRetries = sum(taskRetries, operand.taskRetries);
        totalSliceRunTime = sum(totalSliceRunTime, operand.totalSliceRunTime);
    }

    public void addWithDuration(DerivedMetrics operand, long currentDuration) {
        add(operand);
        calculateEffectiveParallelism(currentDuration);
    }

    /**
     * Null plus null stays null, so a field no operand supplied is never written as 0.
     */
    private Long sum(Long counter, Long operand) {
        if (operand == null) {
            return counter;
        }
        if (counter == null) {
            return operand;
        }
        return counter + operand;
    }


    public void write(JsonGenerator jsonGenerator)
        throws IOException {
        write(jsonGenerator, StatsFields.COUNT_MAPPERS, countMappers);
        write(jsonGenerator, StatsFields.COUNT_SPLITS, countSplits);
        write(jsonGenerator, StatsFields.COUNT_REDUCERS, countReducers);
        write(jsonGenerator, StatsFields.COUNT_PARTITIONS, countPartitions);
        write(jsonGenerator, StatsFields.COUNT_SLICES, countSlices);
        write(jsonGenerator, StatsFields.TASK_RETRY_COUNT, taskRetries);
        write(jsonGenerator, StatsFields.TOTAL_SLICE_RUNTIME, totalSliceRunTime);
        write(jsonGenerator, StatsFields.EFFECTIVE_PARALLELISM, effectiveParallelism);
    }

    private void write(JsonGenerator jsonGenerator, String field, Long value) throws IOException {
        if (value != null) {
            jsonGenerator.writeNumberField(field, value);
        }
    }

    private void write(JsonGenerator jsonGenerator, String field, Double value) throws IOException {
        if (value != null) {
            jsonGenerator.writeNumberField(field, value);
        }
    }

}
