package driven.management.cascading2.json.stats;

import cascading.stats.FlowStats;

import driven.com.fasterxml.jackson.core.JsonGenerator;
import driven.management.cascading.json.stats.FlowStatsSerializer;
import driven.management.util.ReflectUtil;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Flow stats of Cascading 2: the base flow fields, the counters and the flow's diagnostic counts.
 * The DiagnosticStats of each write are kept, by flow id, until the flow is reported finished.
 */
public class Cascading2FlowStatsSerializer extends FlowStatsSerializer
  {
  protected static final Map<String, DiagnosticStats> ACTIVE_FLOW_STATS = new ConcurrentHashMap<String, DiagnosticStats>();

  /**
   * Drops what is kept for the flow; its DiagnosticStats have been handed to the app by now.
   */
  public static void notifyFlowFinished( FlowStats flowStats )
    {
    if( flowStats != null && flowStats.getID() != null )
      ACTIVE_FLOW_STATS.remove( flowStats.getID() );
    }

  @Override
  protected void addFlowStats( FlowStats flowStats, JsonGenerator generator ) throws IOException
    {
    super.addFlowStats( flowStats, generator );

    writeCounters( flowStats, generator );

    DiagnosticStats diagnosticStats = createDiagnosticStats( flowStats );

    if( flowStats.getID() != null )
      ACTIVE_FLOW_STATS.put( flowStats.getID(), diagnosticStats );

    diagnosticStats.writeCounts( generator );
    }

  /**
   * One flow with the messages of its failure, if any.
   */
  protected DiagnosticStats createDiagnosticStats( FlowStats flowStats )
    {
    DiagnosticStats diagnosticStats = new DiagnosticStats();

    diagnosticStats.addFlow();
    diagnosticStats.addDiagnostics( (String[]) ReflectUtil.invokeInstanceMethodIfExists( flowStats, "getThrowableTrace" ) );

    return diagnosticStats;
    }
  }
