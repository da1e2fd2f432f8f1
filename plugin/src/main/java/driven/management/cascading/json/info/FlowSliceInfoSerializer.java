/*
 * Writes one FlowSliceInfo as a single JSON object: identity, kind, name, parent and own process
 * IDs, an optional status, the owner, then a parents array. Every value comes straight from the
 * slice's getters, and status is the one field left out when null.
 */
package driven.management.cascading.json.info;

import driven.com.fasterxml.jackson.core.JsonGenerator;
import driven.com.fasterxml.jackson.databind.SerializerProvider;
import driven.management.cascading.info.FlowSliceInfo;
import driven.management.meta.CascadingFields;
import driven.management.meta.InfoFields;
import driven.management.meta.ProcessType;
import driven.management.meta.StatsFields;

import java.io.IOException;

/******
 * Writes out FlowSliceInfo instances: type, id, kind, name, process ids, status,
 * owner and the app, flow, step and node parents.
 */
public class FlowSliceInfoSerializer extends InfoSerializer<FlowSliceInfo> {

    // bite off the generic type.
    @Override
    public Class<FlowSliceInfo> handledType() {
        // Returns FlowSliceInfo directly, since this class takes no type parameter of its own.
        return FlowSliceInfo.class;
    }

    public void serialize(FlowSliceInfo sliceInfo, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException {
        jsonGenerator.writeStartObject();
        jsonGenerator.writeStringField(CascadingFields.TYPE, ProcessType.slice.toString());
        jsonGenerator.writeStringField(CascadingFields.ID, sliceInfo.getID());
        // getKind must not return null, because toString is called on it directly.
        jsonGenerator.writeStringField(CascadingFields.SLICE_KIND, sliceInfo.getKind().toString());
        jsonGenerator.writeStringField(CascadingFields.NAME, sliceInfo.getName());
        jsonGenerator.writeStringField(InfoFields.PARENT_PROCESS_ID, sliceInfo.getParentProcessID());
        jsonGenerator.writeStringField(InfoFields.PROCESS_ID, sliceInfo.getProcessID());

        if (sliceInfo.getStatus() != null)
            jsonGenerator.writeStringField(StatsFields.STATUS, sliceInfo.getStatus().toString());
        writeOwner(jsonGenerator);
        writeParents(jsonGenerator, sliceInfo);

        jsonGenerator.writeEndObject();
    }

    /**
     * Parents run from widest to narrowest scope: app, flow, step, then node. The method is
     * protected, so subclasses may override the list.
     */
    protected void writeParents(JsonGenerator jsonGenerator, FlowSliceInfo sliceInfo) throws IOException {
         jsonGenerator.writeArrayFieldStart(InfoFields.PARENTS);
         writeTypeID(jsonGenerator, ProcessType.app.toString(), sliceInfo.getAppID());
         writeTypeID(jsonGenerator, ProcessType.flow.toString(), sliceInfo.getFlowID());
         writeTypeID(jsonGenerator, ProcessType.step.toString(), sliceInfo.getStepID());
         writeTypeID(jsonGenerator, ProcessType.node.toString(), sliceInfo.getNodeID());
         jsonGenerator.writeEndArray();
    }
}
