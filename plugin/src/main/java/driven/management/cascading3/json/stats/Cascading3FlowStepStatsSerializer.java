/*
 * Replaces the flow step serializer's counter output with Cascading 3 metrics: aliased metrics,
 * then raw counters from an AggregateMetrics built on the stats, then derived metrics.
 */
package driven.management.cascading3.json.stats;

import cascading.stats.CascadingStats;
import cascading.stats.FlowStepStats;

import driven.com.fasterxml.jackson.core.JsonGenerator;
import driven.management.cascading.json.stats.FlowStepStatsSerializer;
import driven.management.cascading3.metrics.AggregateMetrics;
import driven.management.cascading3.metrics.DerivedMetrics;

import java.io.IOException;

public class Cascading3FlowStepStatsSerializer extends FlowStepStatsSerializer
  {
  @Override
  protected void writeCounters( CascadingStats stats, JsonGenerator generator ) throws IOException
    {
    AggregateMetrics metrics = new AggregateMetrics( stats );

    metrics.writeAliasedMetrics( generator );

    metrics.writeCounters( generator );

    // The cast requires the stats passed in to be FlowStepStats.
    DerivedMetrics derivedMetrics = new DerivedMetrics( (FlowStepStats) stats );

    derivedMetrics.write( generator );
    }
  }
