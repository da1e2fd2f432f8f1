/*
 * Shared base for Info serializers: every subclass reports the document type "Info" and can write
 * a list of child type/ID entries.
 */
package driven.management.cascading.json.info;

import driven.com.fasterxml.jackson.core.JsonGenerator;
import driven.management.json.CascadingSerializer;

import java.io.IOException;
import java.util.Collection;

/***
 * Base serializer for all Info objects.
 */
public abstract class InfoSerializer<I> extends CascadingSerializer<I> {

    @Override
    public String getDocumentType() {
        return "Info";
    }

    /**
     * Writes one type/ID entry per ID in the collection's iteration order, and an empty collection
     * still writes an empty array.
     */
    protected void writeChildren(JsonGenerator jsonGenerator, String fieldName, String type, Collection<String> ids) throws IOException {
        jsonGenerator.writeArrayFieldStart(fieldName);
        for (String id : ids)
            writeTypeID(jsonGenerator, type, id);
        jsonGenerator.writeEndArray();
    }
}
