/*
 * Turns FlowStepStats into one JSON object: the type, id and name, then what addStepStats writes,
 * then the counters and the diagnostics. The parents are reached through the step's flow, so they
 * appear only when both the step and its flow are set. The remaining writers come from
 * StatsSerializer and all write into the object opened in serialize.
 */
package driven.management.cascading.json.stats;

import cascading.flow.FlowStep;
import cascading.stats.FlowStepStats;

import driven.com.fasterxml.jackson.core.JsonGenerator;
import driven.com.fasterxml.jackson.databind.SerializerProvider;
import driven.management.meta.CascadingFields;
import driven.management.meta.InfoFields;
import driven.management.meta.ProcessType;
import driven.management.util.ReflectUtil;

import java.io.IOException;

/**
 * Writes the step stats document: type, id, name, the fields of addStepStats, counters, then
 * diagnostics.
 */
public class FlowStepStatsSerializer extends StatsSerializer<FlowStepStats>
  {
  @Override
  public Class<FlowStepStats> handledType()
    {
    return FlowStepStats.class;
    }

  @Override
  public void serialize( FlowStepStats stepStats, JsonGenerator generator, SerializerProvider provider ) throws IOException
    {
    generator.writeStartObject();

    generator.writeStringField( CascadingFields.TYPE, ProcessType.step.toString() );
    generator.writeStringField( CascadingFields.ID, stepStats.getID() );
    generator.writeStringField( CascadingFields.NAME, stepStats.getName() );

    addStepStats( stepStats, generator );

    // Counters come after the durations and before the diagnostics. A subclass extending
    // addStepStats therefore writes before the counters.
    writeCounters( stepStats, generator );

    // The trace is looked up by reflection. A null result leaves out the diagnostics field.
    writeDiagnostics( (String[]) ReflectUtil.invokeInstanceMethodIfExists( stepStats, "getThrowableTrace" ), generator );

    generator.writeEndObject();
    }

  /**
   * The parents in the order of the step info document (flow, app, then the cascade when there is
   * one), status, times and durations.
   */
  protected void addStepStats( FlowStepStats stepStats, JsonGenerator generator ) throws IOException
    {
    FlowStep flowStep = stepStats.getFlowStep();

    // Without a step or flow, the parents field is left out entirely, unlike the flow document,
    // which always writes the array.
    if( flowStep != null && flowStep.getFlow() != null )
      {
      generator.writeArrayFieldStart( InfoFields.PARENTS );
      writeTypeID( generator, ProcessType.flow.toString(), flowStep.getFlow().getID() );
      // The app id is taken from the flow's own stats, not from the step stats.
      writeTypeID( generator, ProcessType.app.toString(), flowStep.getFlow().getFlowStats().getAppID() );

      if( flowStep.getFlow().getCascadeID() != null )
        writeTypeID( generator, ProcessType.cascade.toString(), flowStep.getFlow().getCascadeID() );

      generator.writeEndArray();
      }

    // Status and times are written whether or not the parents were.
    addCascadingStats( stepStats, generator );
    writeDurations( generator, getTimes( stepStats ) );
    }
  }
