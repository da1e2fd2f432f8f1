/*
 * Turns CascadeStats into one JSON object: the type, id and name, then a parents array with the
 * app, and the status and times. After those come the durations and counters, the flows as
 * children, and the diagnostics. The app id is not stored on the cascade, so it is taken from the
 * first child flow that has one. All the status, time, counter and diagnostic writers come from
 * StatsSerializer.
 */
package driven.management.cascading.json.stats;

import cascading.stats.CascadeStats;
import cascading.stats.FlowStats;

import driven.com.fasterxml.jackson.core.JsonGenerator;
import driven.com.fasterxml.jackson.databind.SerializerProvider;
import driven.management.meta.CascadingFields;
import driven.management.meta.InfoFields;
import driven.management.meta.ProcessType;
import driven.management.util.ReflectUtil;

import java.io.IOException;
import java.util.Collection;

/**
 * Writes the cascade stats document: type, id, name, the app parent (from its flows), status,
 * times, durations, counters, the child flows and diagnostics.
 */
public class CascadeStatsSerializer extends StatsSerializer<CascadeStats>
  {
  @Override
  public Class<CascadeStats> handledType()
    {
    return CascadeStats.class;
    }

  @Override
  public void serialize( CascadeStats cascadeStats, JsonGenerator generator, SerializerProvider provider ) throws IOException
    {
    // Fetched once and walked twice: first for the app id, then for the children.
    Collection<FlowStats> flowStats = cascadeStats.getChildren();

    generator.writeStartObject();

    generator.writeStringField( CascadingFields.TYPE, ProcessType.cascade.toString() );
    generator.writeStringField( CascadingFields.ID, cascadeStats.getID() );
    generator.writeStringField( CascadingFields.NAME, cascadeStats.getName() );

    generator.writeArrayFieldStart( InfoFields.PARENTS );

    // The loop stops at the first non-null app id. For flows with app ids null, "a1" and "a2" it
    // yields "a1". With no flows, or only null ids, it stays null and the parents array is empty.
    String appID = null;

    for( FlowStats child : flowStats )
      {
      appID = child.getAppID();

      if( appID != null )
        break;
      }

    if( appID != null )
      writeTypeID( generator, ProcessType.app.toString(), appID );

    generator.writeEndArray();

    // The status falls back to PENDING, and each time is written only when it is non-null and
    // non-zero.
    addCascadingStats( cascadeStats, generator );
    writeDurations( generator, getTimes( cascadeStats ) );
    writeCounters( cascadeStats, generator );

    generator.writeArrayFieldStart( InfoFields.CHILDREN );

    for( FlowStats child : flowStats )
      writeTypeID( generator, ProcessType.flow.toString(), child.getID() );

    generator.writeEndArray();

    // When the stats have no getThrowableTrace result, a null array reaches writeDiagnostics and
    // no diagnostics field is written.
    writeDiagnostics( (String[]) ReflectUtil.invokeInstanceMethodIfExists( cascadeStats, "getThrowableTrace" ), generator );

    generator.writeEndObject();
    }
  }
