/*
 * Writes a Cascading2FlowNodeInfo as JSON. writeBody emits the node type, its ID, a fixed
 * synthetic flag and the slice kind, then a parents array that links the node to its app, flow and
 * step, and to its cascade when the flow belongs to one.
 */
package driven.management.cascading2.json.info;

import driven.com.fasterxml.jackson.core.JsonGenerator;
import driven.management.cascading.info.FlowNodeInfo;
import driven.management.cascading.json.info.FlowNodeInfoSerializer;
import driven.management.cascading2.info.Cascading2FlowNodeInfo;
import driven.management.meta.CascadingFields;
import driven.management.meta.InfoFields;
import driven.management.meta.ProcessType;

import java.io.IOException;

public class Cascading2FlowNodeInfoSerializer extends FlowNodeInfoSerializer<Cascading2FlowNodeInfo> {

    @Override
    public Class<Cascading2FlowNodeInfo> handledType() {
        return Cascading2FlowNodeInfo.class;
    }

    @Override
    public void writeBody(FlowNodeInfo flowNodeInfo, JsonGenerator jsonGenerator) throws IOException {
        jsonGenerator.writeStringField(CascadingFields.TYPE, ProcessType.node.toString());
        jsonGenerator.writeStringField(CascadingFields.ID, flowNodeInfo.getID());

        // Always true, because these nodes are built from slice kinds rather than read from
        // Cascading.
        jsonGenerator.writeBooleanField("isSynthetic", true);

        // String.valueOf turns a null kind into the text "null" instead of failing.
        jsonGenerator.writeStringField(InfoFields.SLICE_KIND, String.valueOf(flowNodeInfo.getKind()));

        writeParents(flowNodeInfo, jsonGenerator);
    }

    /**
     * Parents are written in a fixed order: app, flow, step, then cascade if there is one.
     */
    void writeParents(FlowNodeInfo flowNodeInfo, JsonGenerator jsonGenerator)
            throws IOException {
        jsonGenerator.writeArrayFieldStart(InfoFields.PARENTS);
        writeTypeID(jsonGenerator, ProcessType.app.toString(), flowNodeInfo.getAppID());
        writeTypeID(jsonGenerator, ProcessType.flow.toString(), flowNodeInfo.getFlowID());
        // The step entry uses the document parent ID rather than reading the step directly.
        writeTypeID(jsonGenerator, ProcessType.step.toString(), flowNodeInfo.getDocumentParentID());
        final String cascadeID = flowNodeInfo.getFlowStep().getFlow().getCascadeID();
        // The cascade entry is left out when the flow has no cascade.
        if (cascadeID != null) {
            writeTypeID(jsonGenerator, ProcessType.cascade.toString(), cascadeID);
        }
        jsonGenerator.writeEndArray();
    }

}
