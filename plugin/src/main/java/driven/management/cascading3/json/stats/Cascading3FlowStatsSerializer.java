/*
 * Extends the flow stats serializer so the flow's JSON also carries aliased, raw and derived
 * metrics, built new from the stats on each call.
 */
package driven.management.cascading3.json.stats;

import cascading.stats.CascadingStats;
import cascading.stats.FlowStats;

import driven.com.fasterxml.jackson.core.JsonGenerator;
import driven.management.cascading.json.stats.FlowStatsSerializer;
import driven.management.cascading3.metrics.AggregateMetrics;
import driven.management.cascading3.metrics.DerivedMetrics;

import java.io.IOException;

public class Cascading3FlowStatsSerializer extends FlowStatsSerializer
  {
  @Override
  protected void addFlowStats( FlowStats flowStats, JsonGenerator generator ) throws IOException
    {
    // The metrics follow the base flow fields inside the same JSON object.
    super.addFlowStats( flowStats, generator );
    writeCounters( flowStats, generator );
    }

  @Override
  protected void writeCounters( CascadingStats stats, JsonGenerator generator ) throws IOException
    {
    AggregateMetrics metrics = new AggregateMetrics( stats );

    metrics.writeAliasedMetrics( generator );

    metrics.writeCounters( generator );

    // The cast assumes writeCounters is reached only with flow stats, as it is from addFlowStats.
    DerivedMetrics derivedMetrics = new DerivedMetrics( (FlowStats) stats );

    derivedMetrics.write( generator );
    }
  }
