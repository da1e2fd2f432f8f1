package driven.management.cascading.json.stats;

import cascading.stats.CascadingStats;

import driven.com.fasterxml.jackson.core.JsonGenerator;
import driven.management.json.CascadingSerializer;
import driven.management.meta.StatsFields;

import java.io.IOException;
import java.util.Collection;

/**
 * Base of the stats serializers: status, times and durations, counters and diagnostics.
 */
public abstract class StatsSerializer<T> extends CascadingSerializer<T>
  {
  /**
   * The times in the order of writeDurations' argument.
   */
  private static final String[] TIMES = {StatsFields.PENDING_TIME, StatsFields.START_TIME, StatsFields.SUBMIT_TIME, StatsFields.RUN_TIME, StatsFields.FINISHED_TIME};

  /**
   * The durations between two times, indexed [from][to] like TIMES.
   */
  private static final String[][] DURATIONS = {
    {null, StatsFields.PENDING_TIME_START_TIME, StatsFields.PENDING_TIME_SUBMIT_TIME, StatsFields.PENDING_TIME_RUN_TIME, StatsFields.PENDING_TIME_FINISHED_TIME},
    {null, null, StatsFields.START_TIME_SUBMIT_TIME, StatsFields.START_TIME_RUN_TIME, StatsFields.START_TIME_FINISHED_TIME},
    {null, null, null, StatsFields.SUBMIT_TIME_RUN_TIME, StatsFields.SUBMIT_TIME_FINISHED_TIME},
    {null, null, null, null, StatsFields.RUN_TIME_FINISHED_TIME}
  };

  /**
   * The times of the stats in the order of writeDurations' argument.
   */
  protected static Long[] getTimes( CascadingStats stats )
    {
    return new Long[]{stats.getPendingTime(), stats.getStartTime(), stats.getSubmitTime(), stats.getRunTime(), stats.getFinishedTime()};
    }

  /**
   * The status (PENDING until there is one) and the times reached so far.
   */
  protected void addCascadingStats( CascadingStats stats, JsonGenerator generator ) throws IOException
    {
    CascadingStats.Status status = stats.getStatus() != null ? stats.getStatus() : CascadingStats.Status.PENDING;

    generator.writeStringField( StatsFields.STATUS, status.toString() );

    Long[] times = getTimes( stats );

    for( int i = 0; i < TIMES.length; i++ )
      {
      if( isSet( times[ i ] ) )
        generator.writeNumberField( TIMES[ i ], times[ i ] );
      }
    }

  /**
   * Writes the ten durations between the times {pending, start, submit, run, finished}, e.g.
   * startTimeRunTime = run - start. A duration is left out when either of its times is missing
   * (null or 0).
   */
  protected void writeDurations( JsonGenerator generator, Long[] times ) throws IOException
    {
    for( int from = 0; from < DURATIONS.length; from++ )
      {
      for( int to = from + 1; to < TIMES.length; to++ )
        {
        if( from < times.length && to < times.length && isSet( times[ from ] ) && isSet( times[ to ] ) )
          generator.writeNumberField( DURATIONS[ from ][ to ], times[ to ] - times[ from ] );
        }
      }
    }

  private static boolean isSet( Long time )
    {
    return time != null && time != 0;
    }

  /**
   * Writes the "counters" object: one object per group (dots in its name become colons) holding the
   * value of each counter.
   */
  protected void writeCounters( CascadingStats stats, JsonGenerator generator ) throws IOException
    {
    generator.writeObjectFieldStart( StatsFields.COUNTERS );

    Collection<String> groups = stats.getCounterGroups();

    if( groups != null )
      {
      for( String group : groups )
        {
        generator.writeObjectFieldStart( group.replace( '.', ':' ) );

        Collection<String> counters = stats.getCountersFor( group );

        if( counters != null )
          {
          for( String counter : counters )
            generator.writeNumberField( counter, stats.getCounterValue( group, counter ) );
          }

        generator.writeEndObject();
        }
      }

    generator.writeEndObject();
    }

  /**
   * Writes the "diagnostics" array; nothing when there are none.
   */
  protected void writeDiagnostics( String[] diagnostics, JsonGenerator generator ) throws IOException
    {
    if( diagnostics == null )
      return;

    generator.writeArrayFieldStart( StatsFields.DIAGNOSTICS );

    for( String diagnostic : diagnostics )
      generator.writeString( diagnostic );

    generator.writeEndArray();
    }
  }
