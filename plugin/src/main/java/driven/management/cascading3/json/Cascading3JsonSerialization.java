/*
 * Builds the JSON serialization for the documents that the Cascading 3 client state records. The
 * base class handles output formatting, and the constructor registers one serializer per document
 * type. Shared serializers from the common packages sit beside Cascading 3 versions for the types
 * whose shape differs between versions.
 */
package driven.management.cascading3.json;

import driven.management.cascading.json.common.OperationSerializer;
import driven.management.cascading.json.common.PipeSerializer;
import driven.management.cascading.json.common.TapSerializer;
import driven.management.cascading.json.info.AppInfoSerializer;
import driven.management.cascading.json.info.CascadeInfoSerializer;
import driven.management.cascading.json.info.ElementGraphInfoSerializer;
import driven.management.cascading.json.info.FlowSliceInfoSerializer;
import driven.management.cascading.json.stats.CascadeStatsSerializer;
import driven.management.cascading3.json.info.Cascading3FlowInfoSerializer;
import driven.management.cascading3.json.info.Cascading3FlowNodeInfoSerializer;
import driven.management.cascading3.json.info.Cascading3FlowStepInfoSerializer;
import driven.management.cascading3.json.stats.Cascading3AppStatsSerializer;
import driven.management.cascading3.json.stats.Cascading3FlowNodeStatsSerializer;
import driven.management.cascading3.json.stats.Cascading3FlowStatsSerializer;
import driven.management.cascading3.json.stats.Cascading3FlowStepStatsSerializer;
import driven.management.cascading3.json.stats.Cascading3SliceStatsSerializer;
import driven.management.json.JsonSerialization;
import driven.management.protocol.ProtocolConfigProvider;

/**
 * The serializers of what the Cascading 3 client state records.
 */
public class Cascading3JsonSerialization extends JsonSerialization
  {
  /**
   * @param prettyPrint when true the JSON text is indented
   */
  public Cascading3JsonSerialization( ProtocolConfigProvider protocolConfigProvider, boolean prettyPrint )
    {
    // The prettyPrint flag is passed straight to the base class, and nothing here changes it
    // afterwards.
    super( prettyPrint );

    // info documents
    register( new AppInfoSerializer( protocolConfigProvider ) );
    // Cascade, slice and element-graph info use the common serializers, while flow, step and node
    // info use Cascading 3 versions.
    register( new CascadeInfoSerializer() );
    register( new Cascading3FlowInfoSerializer() );
    register( new Cascading3FlowStepInfoSerializer() );
    register( new Cascading3FlowNodeInfoSerializer() );
    register( new FlowSliceInfoSerializer() );
    register( new ElementGraphInfoSerializer() );
    register( new TapSerializer() );
    register( new PipeSerializer() );
    register( new OperationSerializer() );

    // stats documents
    register( new Cascading3AppStatsSerializer() );
    // Of the stats serializers, only cascade stats comes from the common package; app, flow, step,
    // node and slice stats use Cascading 3 versions.
    register( new CascadeStatsSerializer() );
    register( new Cascading3FlowStatsSerializer() );
    register( new Cascading3FlowStepStatsSerializer() );
    register( new Cascading3FlowNodeStatsSerializer() );
    register( new Cascading3SliceStatsSerializer() );
    }
  }
