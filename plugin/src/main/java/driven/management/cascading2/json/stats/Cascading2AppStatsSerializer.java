/*
 * Turns Cascading 2 AppStats into one JSON object: the type, id and name, the status and times,
 * the durations and counters. After those it writes the counts left by finished flows and the
 * diagnostics. The diagnostics merge the app's own failure trace with the messages of finished
 * flows into a single array. The flow and task counts are written only when the app holds
 * finished-flow stats.
 */
package driven.management.cascading2.json.stats;

import driven.com.fasterxml.jackson.core.JsonGenerator;
import driven.com.fasterxml.jackson.databind.SerializerProvider;
import driven.management.cascading.json.stats.StatsSerializer;
import driven.management.cascading2.state.AppStats;
import driven.management.meta.CascadingFields;
import driven.management.meta.ProcessType;
import driven.management.meta.StatsFields;
import driven.management.util.ReflectUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Writes the app stats of Cascading 2: type, id, name, status, times, durations, counters, and what
 * the finished flows left: their number (childCount), task counts and diagnostics.
 */
public class Cascading2AppStatsSerializer extends StatsSerializer<AppStats>
  {
  @Override
  public Class<AppStats> handledType()
    {
    return AppStats.class;
    }

  @Override
  public void serialize( AppStats appStats, JsonGenerator generator, SerializerProvider provider ) throws IOException
    {
    generator.writeStartObject();

    generator.writeStringField( CascadingFields.TYPE, ProcessType.app.toString() );
    generator.writeStringField( CascadingFields.ID, appStats.getID() );
    generator.writeStringField( CascadingFields.NAME, appStats.getName() );

    addCascadingStats( appStats, generator );
    writeDurations( generator, getTimes( appStats ) );
    writeCounters( appStats, generator );

    // The app's own trace is added first and the finished flows' messages after it, so the array
    // keeps that order.
    List<String> diagnostics = new ArrayList<String>();
    String[] trace = (String[]) ReflectUtil.invokeInstanceMethodIfExists( appStats, "getThrowableTrace" );

    if( trace != null )
      Collections.addAll( diagnostics, trace );

    // May be null before any flow has finished. Then childCount and the slice, mapper and reducer
    // counts are all left out.
    DiagnosticStats finishedFlowStats = appStats.getFinishedFlowStats();

    if( finishedFlowStats != null )
      {
      // The merged flow count: for example, three finished flows, each counted once and merged
      // with addInto, give childCount 3.
      generator.writeNumberField( StatsFields.CHILD_COUNT, finishedFlowStats.getFlowCount() );
      finishedFlowStats.writeCounts( generator );

      if( finishedFlowStats.getDiagnostics() != null )
        Collections.addAll( diagnostics, finishedFlowStats.getDiagnostics() );
      }

    // An empty list is passed as null, so an app with no messages gets no diagnostics field
    // instead of an empty array.
    writeDiagnostics( diagnostics.isEmpty() ? null : diagnostics.toArray( new String[ 0 ] ), generator );

    generator.writeEndObject();
    }
  }
