/*
 * Serializes Cascading 3 flow node stats as a JSON object with type node, ID and name, the common
 * Cascading stats fields, a last-update timestamp followed by metrics, and diagnostics.
 * addNodeStats writes the timestamp and then calls writeCounters, which builds new aggregate and
 * derived metrics from the stats on each call, so the output reflects the stats as they are at
 * serialization time.
 */
package driven.management.cascading3.json.stats;

import cascading.stats.CascadingStats;
import cascading.stats.FlowNodeStats;

import driven.com.fasterxml.jackson.core.JsonGenerator;
import driven.com.fasterxml.jackson.core.JsonProcessingException;
import driven.com.fasterxml.jackson.databind.SerializerProvider;
import driven.management.cascading.json.stats.StatsSerializer;
import driven.management.cascading3.metrics.AggregateMetrics;
import driven.management.cascading3.metrics.DerivedMetrics;
import driven.management.meta.CascadingFields;
import driven.management.meta.ProcessType;
import driven.management.meta.StatsFields;
import driven.management.util.ReflectUtil;

import java.io.IOException;

public class Cascading3FlowNodeStatsSerializer extends StatsSerializer<FlowNodeStats>
  {
  @Override
  public Class<FlowNodeStats> handledType()
    {
    return FlowNodeStats.class;
    }

  @Override
  public void serialize( FlowNodeStats stats, JsonGenerator generator, SerializerProvider provider ) throws IOException, JsonProcessingException
    {
    generator.writeStartObject();

    generator.writeStringField( CascadingFields.TYPE, ProcessType.node.toString() );
    generator.writeStringField( CascadingFields.ID, stats.getID() );
    generator.writeStringField( CascadingFields.NAME, stats.getName() );

    addCascadingStats( stats, generator );
    addNodeStats( stats, generator );

    // getThrowableTrace is invoked reflectively, only when the stats class provides it.
    String[] diagnostics = (String[]) ReflectUtil.invokeInstanceMethodIfExists( stats, "getThrowableTrace" );

    writeDiagnostics( diagnostics, generator );

    generator.writeEndObject();
    }

  protected void addNodeStats( FlowNodeStats stats, JsonGenerator generator ) throws IOException
    {
    // The timestamp is the wall clock at the moment of writing, not a time taken from the node
    // stats.
    generator.writeNumberField( StatsFields.LAST_UPDATE_TIME, System.currentTimeMillis() );

    writeCounters( stats, generator );
    }

  @Override
  protected void writeCounters( CascadingStats stats, JsonGenerator generator ) throws IOException
    {
    // Aliased metrics go out before the raw counters, with derived metrics last.
    AggregateMetrics metrics = new AggregateMetrics( stats );

    metrics.writeAliasedMetrics( generator );

    metrics.writeCounters( generator );

    // The cast is valid because this serializer handles only FlowNodeStats.
    DerivedMetrics derivedMetrics = new DerivedMetrics( (FlowNodeStats) stats );

    derivedMetrics.write( generator );
    }
  }
