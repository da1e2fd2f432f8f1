/*
 * Adds statistics extended by AppMeta, FlowMeta and SliceMeta: numeric fields each named by
 * pairing two stage names, byte and tuple counts, slice, mapper, reducer, split and partition
 * counts, and parallelism. It overrides nothing, so attribute checking comes from ScopeMeta.
 */
package driven.management.scope;

import driven.management.meta.NullAllowed;

import java.util.Map;

public class ScopeStatsMeta extends ScopeMeta {

  @NullAllowed public Number pendingTimeStartTime;
  @NullAllowed public Number pendingTimeSubmitTime;
  @NullAllowed public Number pendingTimeRunTime;
  @NullAllowed public Number pendingTimeFinishedTime;

  @NullAllowed public Number startTimeSubmitTime;
  @NullAllowed public Number startTimeRunTime;
  @NullAllowed public Number startTimeFinishedTime;

  @NullAllowed public Number submitTimeRunTime;
  @NullAllowed public Number submitTimeFinishedTime;

  @NullAllowed public Number runTimeFinishedTime;

  @NullAllowed public Number bytesRead;
  @NullAllowed public Number bytesWritten;

  @NullAllowed public Number tuplesRead;
  @NullAllowed public Number tuplesWritten;
  @NullAllowed public Number tuplesTrapped;
  @NullAllowed public Number tuplesSpilled;

  @NullAllowed public Number countSlices;
  @NullAllowed public Number countMappers;
  @NullAllowed public Number countReducers;
  @NullAllowed public Number taskRetryCount;
  @NullAllowed public Number countSplits;
  @NullAllowed public Number countPartitions;

  @NullAllowed public Number       totalSliceRunTime;
  /**
   * Typed Object rather than Number, unlike the other statistics fields.
   */
  @NullAllowed public Object       effectiveParallelism;
  
  //Time when the last counter update occured
  @NullAllowed public Number       lastCounterFetchTime;


  /**
   * This is the only constructor, so every subclass must pass a map or null, as the no-arg
   * constructors of the subclasses do.
   */
  public ScopeStatsMeta( Map objMap ) {
    super( objMap );
  }
}
