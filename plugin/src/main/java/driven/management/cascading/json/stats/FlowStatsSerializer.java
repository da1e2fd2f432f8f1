/*
 * Turns FlowStats into one JSON object: the type, id and name, then whatever addFlowStats writes,
 * then the diagnostics. addFlowStats is split out so that subclasses such as
 * Cascading2FlowStatsSerializer can append fields after the parents, status, times and durations
 * while still inside the open object.
 */
package driven.management.cascading.json.stats;

import cascading.flow.Flow;
import cascading.stats.FlowStats;

import driven.com.fasterxml.jackson.core.JsonGenerator;
import driven.com.fasterxml.jackson.databind.SerializerProvider;
import driven.management.meta.CascadingFields;
import driven.management.meta.InfoFields;
import driven.management.meta.ProcessType;
import driven.management.util.ReflectUtil;

import java.io.IOException;

/**
 * Writes the flow stats document: type, id, name, the fields of addFlowStats, then diagnostics.
 */
public class FlowStatsSerializer extends StatsSerializer<FlowStats>
  {
  @Override
  public Class<FlowStats> handledType()
    {
    return FlowStats.class;
    }

  @Override
  public void serialize( FlowStats flowStats, JsonGenerator generator, SerializerProvider provider ) throws IOException
    {
    generator.writeStartObject();

    generator.writeStringField( CascadingFields.TYPE, ProcessType.flow.toString() );
    generator.writeStringField( CascadingFields.ID, flowStats.getID() );
    generator.writeStringField( CascadingFields.NAME, flowStats.getName() );

    // Subclasses extend this. Cascading2FlowStatsSerializer adds counters and diagnostic counts
    // after the base fields.
    addFlowStats( flowStats, generator );

    writeDiagnostics( (String[]) ReflectUtil.invokeInstanceMethodIfExists( flowStats, "getThrowableTrace" ), generator );

    generator.writeEndObject();
    }

  /**
   * The parents (app, then the cascade when the flow runs in one), status, times and durations.
   */
  protected void addFlowStats( FlowStats flowStats, JsonGenerator generator ) throws IOException
    {
    Flow flow = flowStats.getFlow();
    // A flow that is not set leaves the cascade id null, so only the app parent is written.
    String cascadeID = flow != null ? flow.getCascadeID() : null;

    generator.writeArrayFieldStart( InfoFields.PARENTS );
    // The app parent is written even when getAppID is null, so the array always has at least this
    // entry.
    writeTypeID( generator, ProcessType.app.toString(), flowStats.getAppID() );

    if( cascadeID != null )
      writeTypeID( generator, ProcessType.cascade.toString(), cascadeID );

    generator.writeEndArray();

    addCascadingStats( flowStats, generator );
    // The durations are derived from the same five times that addCascadingStats just wrote.
    writeDurations( generator, getTimes( flowStats ) );
    }
  }
