/*
 * Field names of the stats documents, grouped as status times, the durations between them,
 * counters and update times, aliased and derived metrics, and per-slice task fields. The durations
 * pair the five times in the order the times are listed, the earlier time first.
 */
package driven.management.meta;

/**
 * JSON field names of the stats documents; where scope/ScopeStatsMeta, AppMeta or SliceMeta holds
 * the field, the name is that field's name.
 */
public final class StatsFields
  {
  /**
   * Separate from TASK_STATUS and STATE, which are different keys, so one document can carry all
   * three.
   */
  public static final String STATUS = "status";

  // times of the status changes
  public static final String PENDING_TIME = "pendingTime";
  public static final String START_TIME = "startTime";
  public static final String SUBMIT_TIME = "submitTime";
  public static final String RUN_TIME = "runTime";
  public static final String FINISHED_TIME = "finishedTime";

  // durations between two of the times above, named <from><to>
  public static final String PENDING_TIME_START_TIME = "pendingTimeStartTime";
  /**
   * The ten duration names cover every pair of the five times, taking the earlier listed time
   * first: four start with pendingTime, three with startTime, two with submitTime and one with
   * runTime. For example, pendingTime and runTime give "pendingTimeRunTime"; no name runs from a
   * later time back to an earlier one.
   */
  public static final String PENDING_TIME_SUBMIT_TIME = "pendingTimeSubmitTime";
  public static final String PENDING_TIME_RUN_TIME = "pendingTimeRunTime";
  public static final String PENDING_TIME_FINISHED_TIME = "pendingTimeFinishedTime";
  public static final String START_TIME_SUBMIT_TIME = "startTimeSubmitTime";
  public static final String START_TIME_RUN_TIME = "startTimeRunTime";
  public static final String START_TIME_FINISHED_TIME = "startTimeFinishedTime";
  public static final String SUBMIT_TIME_RUN_TIME = "submitTimeRunTime";
  public static final String SUBMIT_TIME_FINISHED_TIME = "submitTimeFinishedTime";
  public static final String RUN_TIME_FINISHED_TIME = "runTimeFinishedTime";

  /**
   * COUNTERS and COUNTERS_COUNTS are distinct keys, "counters" and "countersCounts", so both can
   * sit in one document.
   */
  public static final String COUNTERS = "counters";
  public static final String COUNTERS_COUNTS = "countersCounts";
  public static final String LAST_UPDATE_TIME = "lastUpdateTime";
  public static final String LAST_COUNTER_FETCH_TIME = "lastCounterFetchTime";
  public static final String CHILD_COUNT = "childCount";
  public static final String FAILED_CAUSE = "failedCause";
  public static final String DIAGNOSTICS = "diagnostics";

  // aliased metrics
  public static final String BYTES_READ = "bytesRead";
  public static final String BYTES_WRITTEN = "bytesWritten";
  public static final String TUPLES_READ = "tuplesRead";
  public static final String TUPLES_WRITTEN = "tuplesWritten";
  public static final String TUPLES_TRAPPED = "tuplesTrapped";
  public static final String TUPLES_SPILLED = "tuplesSpilled";

  // derived metrics
  public static final String COUNT_SLICES = "countSlices";
  public static final String COUNT_MAPPERS = "countMappers";
  public static final String COUNT_REDUCERS = "countReducers";
  public static final String COUNT_SPLITS = "countSplits";
  public static final String COUNT_PARTITIONS = "countPartitions";
  public static final String TASK_RETRY_COUNT = "taskRetryCount";
  public static final String TOTAL_SLICE_RUNTIME = "totalSliceRunTime";
  public static final String EFFECTIVE_PARALLELISM = "effectiveParallelism";

  // slice (task) fields
  public static final String TASK_ID = "taskID";
  public static final String JOB_ID = "jobID";
  public static final String PROGRESS = "progress";
  public static final String STATE = "state";
  /**
   * "finished" is a key of its own, apart from FINISHED_TIME ("finishedTime").
   */
  public static final String FINISHED = "finished";
  public static final String ATTEMPTS = "attempts";
  public static final String ATTEMPT_ID = "attemptID";
  public static final String DURATION = "duration";
  public static final String TASK_STATUS = "taskStatus";
  public static final String TRACKER_URL = "trackerURL";

  /**
   * Only constants are used; no instance is made.
   */
  private StatsFields()
    {
    }
  }
