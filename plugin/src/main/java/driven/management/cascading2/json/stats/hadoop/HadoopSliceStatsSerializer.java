package driven.management.cascading2.json.stats.hadoop;

import cascading.stats.CascadingStats;
import cascading.stats.hadoop.HadoopSliceStats;

import driven.com.fasterxml.jackson.core.JsonGenerator;
import driven.com.fasterxml.jackson.databind.SerializerProvider;
import driven.management.cascading.json.stats.StatsSerializer;
import driven.management.meta.CascadingFields;
import driven.management.meta.ProcessType;
import driven.management.meta.StatsFields;

import java.io.IOException;
import java.util.Map;

/**
 * Writes the stats of one Hadoop task as a slice stats document: type, id, name, kind, task and
 * job ids, status, whether it finished, durations and counters.
 */
public class HadoopSliceStatsSerializer extends StatsSerializer<HadoopSliceStats>
  {
  @Override
  public Class<HadoopSliceStats> handledType()
    {
    return HadoopSliceStats.class;
    }

  /**
   * The same document type as the Cascading 3 slice stats documents.
   */
  @Override
  public String getDocumentType()
    {
    return "FlowSliceStats";
    }

  @Override
  public void serialize( HadoopSliceStats stats, JsonGenerator generator, SerializerProvider provider ) throws IOException
    {
    generator.writeStartObject();

    generator.writeStringField( CascadingFields.TYPE, ProcessType.slice.toString() );
    generator.writeStringField( CascadingFields.ID, stats.getID() );
    // the task id names the slice, as in the slice info document
    generator.writeStringField( CascadingFields.NAME, stats.getTaskID() );
    generator.writeStringField( CascadingFields.SLICE_KIND, String.valueOf( stats.getKind() ) );
    generator.writeStringField( StatsFields.TASK_ID, stats.getTaskID() );
    generator.writeStringField( StatsFields.JOB_ID, stats.getJobID() );

    CascadingStats.Status status = stats.getStatus() != null ? stats.getStatus() : CascadingStats.Status.PENDING;
    generator.writeStringField( StatsFields.STATUS, status.toString() );
    generator.writeBooleanField( StatsFields.FINISHED, stats.getFinishTime() != 0 );

    // a task only has a start and a finish time
    long start = stats.getStartTime();
    writeDurations( generator, new Long[]{start, start, start, start, stats.getFinishTime()} );

    writeTaskCounters( stats.getCounters(), generator );

    generator.writeEndObject();
    }

  private void writeTaskCounters( Map<String, Map<String, Long>> counters, JsonGenerator generator ) throws IOException
    {
    generator.writeObjectFieldStart( StatsFields.COUNTERS );

    if( counters != null )
      {
      for( Map.Entry<String, Map<String, Long>> group : counters.entrySet() )
        {
        generator.writeObjectFieldStart( group.getKey().replace( '.', ':' ) );

        for( Map.Entry<String, Long> counter : group.getValue().entrySet() )
          {
          if( counter.getValue() != null )
            generator.writeNumberField( counter.getKey(), counter.getValue() );
          }

        generator.writeEndObject();
        }
      }

    generator.writeEndObject();
    }
  }
