/*
 * Sets up the JSON serialization for Cascading 2. The pretty-print flag goes to the base class,
 * and then one serializer is registered for each document type the client sends. The info side
 * covers app, cascade, flow, step, node, slice, graph, tap, pipe and operation. The stats side
 * covers app, cascade, flow, step and slice. Shared serializers from the cascading package sit
 * next to Cascading 2 and Hadoop ones.
 */
package driven.management.cascading2.json;

import driven.management.cascading.json.common.OperationSerializer;
import driven.management.cascading.json.common.PipeSerializer;
import driven.management.cascading.json.common.TapSerializer;
import driven.management.cascading.json.info.AppInfoSerializer;
import driven.management.cascading.json.info.CascadeInfoSerializer;
import driven.management.cascading.json.info.ElementGraphInfoSerializer;
import driven.management.cascading.json.info.FlowInfoSerializer;
import driven.management.cascading.json.info.FlowStepInfoSerializer;
import driven.management.cascading.json.stats.CascadeStatsSerializer;
import driven.management.cascading.json.stats.FlowStepStatsSerializer;
import driven.management.cascading2.json.info.Cascading2FlowNodeInfoSerializer;
import driven.management.cascading2.json.info.Cascading2FlowSliceInfoSerializer;
import driven.management.cascading2.json.stats.Cascading2AppStatsSerializer;
import driven.management.cascading2.json.stats.hadoop.HadoopFlowStatsSerializer;
import driven.management.cascading2.json.stats.hadoop.HadoopSliceStatsSerializer;
import driven.management.cascading2.json.stats.hadoop.HadoopStepStatsSerializer;
import driven.management.json.JsonSerialization;
import driven.management.protocol.ProtocolConfigProvider;

/**
 * The serializers of what the Cascading 2 client state records.
 */
public class Cascading2JsonSerialization extends JsonSerialization
  {
  /**
   * @param prettyPrint when true the JSON text is indented
   */
  public Cascading2JsonSerialization( ProtocolConfigProvider protocolConfigProvider, boolean prettyPrint )
    {
    // The base must be built first, since the register calls below depend on the state it sets up.
    super( prettyPrint );

    // info documents
    register( new AppInfoSerializer( protocolConfigProvider ) );
    // The cascade info needs no configuration, unlike the app info serializer, which is the only
    // one given the protocol config provider.
    register( new CascadeInfoSerializer() );
    register( new FlowInfoSerializer() );
    register( new FlowStepInfoSerializer() );
    register( new Cascading2FlowNodeInfoSerializer() );
    register( new Cascading2FlowSliceInfoSerializer() );
    // This one writes bare fields, so it only works when reached from a serializer that has
    // already opened an object.
    register( new ElementGraphInfoSerializer() );
    register( new TapSerializer() );
    // ElementGraphInfoSerializer hands each pipe to the generator's writeObject inside an object
    // it has opened, so pipe output must be bare fields too.
    register( new PipeSerializer() );
    register( new OperationSerializer() );

    // stats documents
    register( new Cascading2AppStatsSerializer() );
    // The cascade stats take their app id from the child flows, since the cascade itself holds
    // none.
    register( new CascadeStatsSerializer() );
    register( new HadoopFlowStatsSerializer() );
    register( new FlowStepStatsSerializer() );
    register( new HadoopStepStatsSerializer() );
    register( new HadoopSliceStatsSerializer() );
    }
  }
