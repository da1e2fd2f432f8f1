package driven.management.cascading2.json.stats.hadoop;

import cascading.stats.FlowStepStats;
import cascading.stats.hadoop.HadoopStepStats;

import driven.com.fasterxml.jackson.core.JsonGenerator;
import driven.management.cascading.json.stats.FlowStepStatsSerializer;
import driven.management.cascading2.json.stats.DiagnosticStats;
import driven.management.meta.InfoFields;
import driven.management.meta.StatsFields;

import java.io.IOException;

/**
 * Step stats of a Hadoop step: the base step fields plus its job id, status URL and task counts.
 */
public class HadoopStepStatsSerializer extends FlowStepStatsSerializer
  {
  @Override
  public Class<FlowStepStats> handledType()
    {
    // Class<HadoopStepStats> cannot be returned as Class<FlowStepStats> without this cast
    return (Class) HadoopStepStats.class;
    }

  /**
   * The same document type as every other step stats document.
   */
  @Override
  public String getDocumentType()
    {
    return FlowStepStats.class.getSimpleName();
    }

  @Override
  protected void addStepStats( FlowStepStats stepStats, JsonGenerator generator ) throws IOException
    {
    super.addStepStats( stepStats, generator );

    HadoopStepStats hadoopStepStats = (HadoopStepStats) stepStats;

    if( hadoopStepStats.getJobID() != null )
      generator.writeStringField( StatsFields.JOB_ID, hadoopStepStats.getJobID() );

    if( hadoopStepStats.getStatusURL() != null )
      generator.writeStringField( InfoFields.STATUS_URL, hadoopStepStats.getStatusURL() );

    DiagnosticStats diagnosticStats = new DiagnosticStats();

    HadoopFlowStatsSerializer.addTasks( diagnosticStats, stepStats );

    diagnosticStats.writeCounts( generator );
    }
  }
