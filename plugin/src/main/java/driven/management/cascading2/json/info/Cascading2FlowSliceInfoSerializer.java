/*
 * Serializes flow slices for Cascading 2 by overriding only the parents array. After the app, flow
 * and step entries, a slice whose kind is a HadoopSliceStats.Kind also gets a node parent whose ID
 * is recomputed with Cascading2FlowNodeInfo.makeID. No node object is looked up.
 */
package driven.management.cascading2.json.info;

import cascading.stats.hadoop.HadoopSliceStats;

import driven.com.fasterxml.jackson.core.JsonGenerator;
import driven.management.cascading.info.FlowSliceInfo;
import driven.management.cascading.json.info.FlowSliceInfoSerializer;
import driven.management.cascading2.info.Cascading2FlowNodeInfo;
import driven.management.meta.InfoFields;
import driven.management.meta.ProcessType;

import java.io.IOException;

public class Cascading2FlowSliceInfoSerializer extends FlowSliceInfoSerializer {

    @Override
    protected void writeParents(JsonGenerator jsonGenerator, FlowSliceInfo flowSliceInfo)
            throws IOException {
        // The app, flow and step entries come first, in the same order as the node serializer.
        jsonGenerator.writeArrayFieldStart(InfoFields.PARENTS);
        writeTypeID(jsonGenerator, ProcessType.app.toString(), flowSliceInfo.getAppID());
        writeTypeID(jsonGenerator, ProcessType.flow.toString(), flowSliceInfo.getFlowID());
        writeTypeID(jsonGenerator, ProcessType.step.toString(), flowSliceInfo.getStepID());

        // only slices with a Cascading HadoopSliceStats.Kind get a node parent
        Enum kind = flowSliceInfo.getKind();
        if (kind != null && kind instanceof HadoopSliceStats.Kind) {
            // The app, flow and step IDs must equal those used when the node was built, or this
            // parent ID will not match any node. Slices with no kind, which the factory creates
            // for stats that are not Hadoop slice stats, get no node entry.
            String nodeID = Cascading2FlowNodeInfo.makeID(flowSliceInfo.getAppID(),
                    flowSliceInfo.getFlowID(),
                    flowSliceInfo.getStepID(),
                    (HadoopSliceStats.Kind) kind);
            writeTypeID(jsonGenerator, ProcessType.node.toString(), nodeID);
        }
        jsonGenerator.writeEndArray();
    }
}
