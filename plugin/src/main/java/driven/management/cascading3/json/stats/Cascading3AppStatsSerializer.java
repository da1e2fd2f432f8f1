/*
 * Serializes app-level stats as a JSON object: type app with ID and name, then the common
 * Cascading stats fields, then metrics, then diagnostics. Unlike the node, flow and step
 * serializers, writeCounters here uses the aggregate and derived metrics already held by the
 * AppStats instead of building new ones from the stats.
 */
package driven.management.cascading3.json.stats;

import cascading.stats.CascadingStats;

import driven.com.fasterxml.jackson.core.JsonGenerator;
import driven.com.fasterxml.jackson.databind.SerializerProvider;
import driven.management.cascading.json.stats.StatsSerializer;
import driven.management.cascading3.metrics.AggregateMetrics;
import driven.management.cascading3.metrics.DerivedMetrics;
import driven.management.cascading3.state.AppStats;
import driven.management.meta.CascadingFields;
import driven.management.meta.ProcessType;
import driven.management.util.ReflectUtil;

import java.io.IOException;

public class Cascading3AppStatsSerializer extends StatsSerializer<AppStats>
  {
  @Override
  public Class<AppStats> handledType()
    {
    return AppStats.class;
    }

  @Override
  public void serialize( AppStats value, JsonGenerator generator, SerializerProvider provider ) throws IOException
    {
    generator.writeStartObject();

    addAppStats( value, generator );

    addCascadingStats( value, generator );

    writeCounters( value, generator );

    // getThrowableTrace is called reflectively, only if the runtime stats class provides it, and
    // its result is cast to a String array.
    String[] diagnostics = (String[]) ReflectUtil.invokeInstanceMethodIfExists( value, "getThrowableTrace" );

    writeDiagnostics( diagnostics, generator );

    generator.writeEndObject();
    }

  void addAppStats( AppStats stats, JsonGenerator generator ) throws IOException
    {
    generator.writeStringField( CascadingFields.TYPE, ProcessType.app.toString() );
    generator.writeStringField( CascadingFields.ID, stats.getID() );
    generator.writeStringField( CascadingFields.NAME, stats.getName() );
    }

  @Override
  protected void writeCounters( CascadingStats stats, JsonGenerator generator ) throws IOException
    {
    // The cast holds because this serializer handles only AppStats; any other CascadingStats
    // passed here throws ClassCastException.
    AppStats appStats = (AppStats) stats;

    AggregateMetrics metrics = appStats.getAggregateMetrics();

    // Aliased metrics are written before the raw counters, and derived metrics come last.
    metrics.writeAliasedMetrics( generator );

    metrics.writeCounters( generator );

    DerivedMetrics derivedMetrics = appStats.getDerivedMetrics();

    derivedMetrics.write( generator );
    }
  }
