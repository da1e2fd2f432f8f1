/*
 * Turns a FlowInfo into one JSON object. serialize opens and closes the object, and writeBody
 * writes the fields in a fixed order: identity and tags, property instances, the flow descriptor,
 * platform info and the mode derived from it, owner, parents, the source, sink and trap taps,
 * child step entries, and an optional element graph. The platform name read by reflection is
 * passed to writePlatformModeMeta, which is the only data shared between those steps. Type/ID
 * entries, owner and children come from inherited helpers.
 */
package driven.management.cascading.json.info;

import driven.com.fasterxml.jackson.core.JsonGenerator;
import driven.com.fasterxml.jackson.databind.SerializerProvider;
import driven.management.cascading.info.ElementGraphInfo;
import driven.management.cascading.info.FlowInfo;
import driven.management.cascading.json.common.AnnotationSerializerUtil;
import driven.management.cascading.json.common.TapSerializer;
import driven.management.meta.CascadingFields;
import driven.management.meta.InfoFields;
import driven.management.meta.ProcessType;
import driven.management.util.ReflectUtil;
import driven.management.util.StringUtil;

import java.io.IOException;
import java.util.Map;

/******
 * Writes out FlowInfo instances: type, id, name, tags, properties, the flow descriptor,
 * the platform info, parents, sources, sinks, traps, child steps and, when present,
 * the element graph.
 */
public class FlowInfoSerializer<S extends FlowInfo>
        extends InfoSerializer<S> {

    /**
     * Returns the raw FlowInfo class cast to S, so the serializer is registered against FlowInfo
     * whatever S is bound to.
     */
    public Class<S> handledType() {
        return (Class<S>) FlowInfo.class;
    }

    public void serialize(FlowInfo flowInfo, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException {
        jsonGenerator.writeStartObject();
        writeBody(flowInfo, jsonGenerator, serializerProvider);
        jsonGenerator.writeEndObject();
    }

    /**
     * Writes fields into an object the caller has already opened and leaves it open, so the caller
     * controls the surrounding object.
     */
    public void writeBody(FlowInfo flowInfo, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException {
        jsonGenerator.writeStringField(CascadingFields.TYPE, ProcessType.flow.toString());
        jsonGenerator.writeStringField(CascadingFields.ID, flowInfo.getID());
        jsonGenerator.writeStringField(CascadingFields.NAME, flowInfo.getName());

        // When the tag string counts as empty, neither the raw tags field nor the domain tags
        // derived from it is written.
        if (!StringUtil.isEmpty(flowInfo.getTags())) {
            jsonGenerator.writeStringField(InfoFields.TAGS, flowInfo.getTags());
            writeDomainTags(jsonGenerator, flowInfo.getTags());
        }

        AnnotationSerializerUtil.serializePropertyInstances(jsonGenerator, flowInfo.getPropertyInstances());
        writeFlowDescriptor(jsonGenerator, flowInfo);

        // Stays null when the flow has no platform info, which makes writePlatformModeMeta write
        // nothing.
        String platformName = null;
        Object platformInfo = flowInfo.getPlatformInfo();
        if (platformInfo != null) {
           // String.valueOf turns a null result into the text "null" rather than null. This means
           // platformName is never null once platform info exists.
           platformName = String.valueOf(ReflectUtil.returnInstanceFieldIfExists(platformInfo,  "name"));
           jsonGenerator.writeObjectFieldStart(InfoFields.PLATFORM_INFO);
           jsonGenerator.writeStringField(CascadingFields.NAME, platformName);
           // Vendor and version are optional, and a null value leaves that key out of the platform
           // info object.
           String vendor = (String) ReflectUtil.returnInstanceFieldIfExists(platformInfo,  "vendor");
           if (vendor != null)
               jsonGenerator.writeStringField(InfoFields.VENDOR, vendor);
           String version = (String) ReflectUtil.returnInstanceFieldIfExists(platformInfo, "version");
           if (version != null)
               jsonGenerator.writeStringField(InfoFields.VERSION, version);
           jsonGenerator.writeEndObject();
        }

        writePlatformModeMeta(flowInfo, jsonGenerator, platformName);

        writeOwner(jsonGenerator);

        // Parents are written app first, then cascade.
        jsonGenerator.writeArrayFieldStart(InfoFields.PARENTS);
        writeTypeID(jsonGenerator, ProcessType.app.toString(), flowInfo.getAppInfo().getID());
        writeTypeID(jsonGenerator, ProcessType.cascade.toString(), flowInfo.getCascadeID());
        jsonGenerator.writeEndArray();

        TapSerializer.writeReducedTapsInfo(jsonGenerator, InfoFields.SOURCES, flowInfo.getSourceInfo());
        TapSerializer.writeReducedTapsInfo(jsonGenerator, InfoFields.SINKS, flowInfo.getSinkInfo());
        TapSerializer.writeReducedTapsInfo(jsonGenerator, InfoFields.TRAPS, flowInfo.getTrapInfo());

        // Each step ID becomes a step-typed entry in the children array.
        writeChildren(jsonGenerator, InfoFields.CHILDREN, ProcessType.step.toString(), flowInfo.getStepIDs());

        if (flowInfo.hasGraphInfo()) {
          writeElementGraph(jsonGenerator, InfoFields.GRAPH, flowInfo.getElementGraphInfo());
        }

    }

    /**
     * Derives mode fields from the platform name, ignoring case: "Hadoop" becomes "hadoop" and
     * runs "serial" when the flow reports itself local, otherwise "parallel", while "local" always
     * runs "serial". Any other name, including the text "null" produced for a nameless platform,
     * adds neither field.
     */
    protected static void writePlatformModeMeta(FlowInfo flowInfo, JsonGenerator jsonGenerator, String platformName) throws IOException {
        if (platformName == null)
           return;

        platformName = platformName.toLowerCase();

        if (platformName.equals("local")) {
           jsonGenerator.writeStringField(InfoFields.PLATFORM_MODE, platformName);
           jsonGenerator.writeStringField(InfoFields.PLATFORM_RUN_MODE, "serial");
          }
        else if (platformName.equals("hadoop")) {
          jsonGenerator.writeStringField(InfoFields.PLATFORM_MODE, platformName);
          jsonGenerator.writeStringField(InfoFields.PLATFORM_RUN_MODE, flowInfo.getIsLocal() ? "serial" : "parallel");
        }
    }

    /**
     * Wraps the element graph in an object field and passes the graph itself to the generator's
     * writeObject.
     */
    private void writeElementGraph(JsonGenerator jsonGenerator, String fieldName, ElementGraphInfo elementGraphInfo) throws IOException {

        jsonGenerator.writeObjectFieldStart(fieldName);
        jsonGenerator.writeObject(elementGraphInfo);
        jsonGenerator.writeEndObject();
    }

    /**
     * Copies the descriptor map into an object key by key, in the map's iteration order.
     */
    private void writeFlowDescriptor(JsonGenerator jsonGenerator, FlowInfo flowInfo) throws IOException {

        jsonGenerator.writeObjectFieldStart(InfoFields.FLOW_DESCRIPTOR);

        Map<String, String> flowDescriptor = flowInfo.getFlowDescriptor();

        for (String key : flowDescriptor.keySet()) {
            String val = flowDescriptor.get(key);

            if ("statements".equals(key)) {
                String[] statements = val != null ? val.split("\\u001E") : new String[0];

                jsonGenerator.writeArrayFieldStart(key);
                for (int i = 0; i < statements.length; i++) {
                    jsonGenerator.writeString(statements[i]);
                }
                jsonGenerator.writeEndArray();
            } else {
                jsonGenerator.writeStringField(key, val);
            }
        }
        jsonGenerator.writeEndObject();
    }
}
