/*
 * Base for FlowNodeInfo serializers: serialize opens the JSON object, calls the abstract writeBody
 * for the fields and closes it, so subclasses write only fields.
 */
package driven.management.cascading.json.info;

import driven.com.fasterxml.jackson.core.JsonGenerator;
import driven.com.fasterxml.jackson.databind.SerializerProvider;
import driven.management.cascading.info.FlowNodeInfo;

import java.io.IOException;

public abstract class FlowNodeInfoSerializer<N extends FlowNodeInfo>
        extends InfoSerializer<N> {

    // bite off the generic type.
    public Class<N> handledType() {
        return (Class<N>) FlowNodeInfo.class;
    }

    public void serialize(FlowNodeInfo flowNodeInfo, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException {
       jsonGenerator.writeStartObject();
       writeBody(flowNodeInfo, jsonGenerator);
       jsonGenerator.writeEndObject();
    }

    /**
     * Implementations write fields only, because the enclosing object is already open and is
     * closed by serialize.
     */
    public abstract void writeBody(FlowNodeInfo node, JsonGenerator jsonGenerator) throws IOException;
}
