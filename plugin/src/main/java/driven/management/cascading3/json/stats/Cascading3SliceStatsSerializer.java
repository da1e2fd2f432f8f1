/*
 * Serializes one slice's stats as a JSON object: identity and slice kind, task and job IDs,
 * progress and state, durations, an array of attempts, the overall status, metrics when the stats
 * provide counters, and diagnostics. Each attempt becomes its own object holding its event ID,
 * duration, status and a tracker URL whose protocol is filled in by URLUtil.
 */
package driven.management.cascading3.json.stats;

import cascading.stats.CascadingStats;
import cascading.stats.FlowSliceStats;
import cascading.stats.ProvidesCounters;

import driven.com.fasterxml.jackson.core.JsonGenerator;
import driven.com.fasterxml.jackson.core.JsonProcessingException;
import driven.com.fasterxml.jackson.databind.SerializerProvider;
import driven.management.cascading.json.stats.StatsSerializer;
import driven.management.cascading3.metrics.AggregateMetrics;
import driven.management.cascading3.metrics.DerivedMetrics;
import driven.management.meta.CascadingFields;
import driven.management.meta.ProcessType;
import driven.management.meta.StatsFields;
import driven.management.util.URLUtil;

import java.io.IOException;
import java.util.Map;

public class Cascading3SliceStatsSerializer extends StatsSerializer<FlowSliceStats>
  {
  @Override
  public Class<FlowSliceStats> handledType()
    {
    return FlowSliceStats.class;
    }

  @Override
  public void serialize( FlowSliceStats stats, JsonGenerator generator, SerializerProvider provider ) throws IOException, JsonProcessingException
    {
    generator.writeStartObject();

    generator.writeStringField( CascadingFields.TYPE, ProcessType.slice.toString() );
    generator.writeStringField( CascadingFields.ID, stats.getID() );
    // The process slice ID serves both as the name here and as the task ID below.
    generator.writeStringField( CascadingFields.NAME, stats.getProcessSliceID() );
    generator.writeStringField( CascadingFields.SLICE_KIND, stats.getKind().toString() );

    generator.writeStringField( StatsFields.TASK_ID, stats.getProcessSliceID() );
    generator.writeStringField( StatsFields.JOB_ID, stats.getProcessStepID() );
    generator.writeNumberField( StatsFields.PROGRESS, stats.getProcessProgress() );
    generator.writeStringField( StatsFields.STATE, stats.getProcessStatus() );
    // A finish time of zero means the slice has not finished, so any non-zero value marks it
    // finished.
    generator.writeBooleanField( StatsFields.FINISHED, stats.getProcessFinishTime() != 0 );

    // The start time fills the first four duration slots and the finish time the fifth; what each
    // slot means is decided by writeDurations in the base class.
    writeDurations( generator, new Long[]{
      stats.getProcessStartTime(),
      stats.getProcessStartTime(),
      stats.getProcessStartTime(),
      stats.getProcessStartTime(),
      stats.getProcessFinishTime()
    } );

    boolean anyAttemptFailed = false;

    generator.writeArrayFieldStart( StatsFields.ATTEMPTS );

    Map<Integer, FlowSliceStats.FlowSliceAttempt> attempts = stats.getAttempts();

    // Attempts are written in the iteration order of the map returned by getAttempts.
    for( FlowSliceStats.FlowSliceAttempt attempt : attempts.values() )
      {
      CascadingStats.Status attemptStatus = attempt.getStatus();

      if( !anyAttemptFailed && attemptStatus == CascadingStats.Status.FAILED )
        anyAttemptFailed = true;

      generator.writeStartObject();
      generator.writeNumberField( StatsFields.ATTEMPT_ID, attempt.getEventId() );
      generator.writeNumberField( StatsFields.DURATION, attempt.getProcessDuration() );
      generator.writeStringField( StatsFields.STATUS, attemptStatus.toString() );
      generator.writeStringField( StatsFields.TASK_STATUS, attempt.getProcessStatus() );
      generator.writeStringField( StatsFields.TRACKER_URL, URLUtil.fixMissingHttpProtocol( attempt.getStatusURL() ) );
      generator.writeEndObject();
      }

    generator.writeEndArray();

    // A null status is written as PENDING, so the status field is always present.
    CascadingStats.Status status = stats.getStatus() != null ? stats.getStatus() : CascadingStats.Status.PENDING;
    generator.writeStringField( StatsFields.STATUS, status.name() );

    // Counters are written only when the stats implement ProvidesCounters, because the metrics are
    // built by casting to that interface.
    if( stats instanceof ProvidesCounters )
      writeCounters( stats, generator );

    writeDiagnostics( stats.getDiagnostics(), generator );

    generator.writeEndObject();
    }

  /**
   * This method takes FlowSliceStats rather than CascadingStats, so it is the one chosen at the
   * call above; unlike the other serializers it writes raw counters before aliased metrics.
   */
  protected void writeCounters( FlowSliceStats stats, JsonGenerator generator ) throws IOException
    {
    AggregateMetrics metrics = new AggregateMetrics( (ProvidesCounters) stats );

    metrics.writeCounters( generator );

    metrics.writeAliasedMetrics( generator );

    DerivedMetrics derivedMetrics = new DerivedMetrics( stats );

    derivedMetrics.write( generator );
    }
  }
