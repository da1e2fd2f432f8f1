/*
 * Writes one FlowStepInfo as a JSON object: serialize opens and closes it, and writeBody fills in
 * type, ID, name, process ID, owner, a parents array, the source, sink and trap taps, and the
 * status URL when there is one. The cascade parent is looked up through the step's flow, so
 * getFlow must return a flow or the write throws.
 */
package driven.management.cascading.json.info;

import driven.com.fasterxml.jackson.core.JsonGenerator;
import driven.com.fasterxml.jackson.databind.SerializerProvider;
import driven.management.cascading.info.FlowStepInfo;
import driven.management.cascading.json.common.TapSerializer;
import driven.management.meta.CascadingFields;
import driven.management.meta.InfoFields;
import driven.management.meta.ProcessType;

import java.io.IOException;

/******
 * Writes out FlowStepInfo instances: type, id, name, process id, owner, the flow,
 * app and (if any) cascade parents, sources, sinks, traps and the status URL.
 */
public class FlowStepInfoSerializer<S extends FlowStepInfo>
    extends InfoSerializer<S> {

  // bite off the generic type.
  public Class<S> handledType(){
      return (Class<S>) FlowStepInfo.class;
  }

  public void serialize(FlowStepInfo flowStepInfo, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException {
      jsonGenerator.writeStartObject();
      writeBody(flowStepInfo, jsonGenerator);
      jsonGenerator.writeEndObject();
   }

    /**
     * Writes fields only and is protected, so subclasses can reuse it inside an object they have
     * opened themselves.
     */
    protected void writeBody(FlowStepInfo flowStepInfo, JsonGenerator jsonGenerator) throws IOException {
      jsonGenerator.writeStringField(CascadingFields.TYPE, ProcessType.step.toString());
      jsonGenerator.writeStringField(CascadingFields.ID, flowStepInfo.getID());
      jsonGenerator.writeStringField(CascadingFields.NAME, flowStepInfo.getName());
      jsonGenerator.writeStringField(InfoFields.PROCESS_ID, flowStepInfo.getProcessID());
      writeOwner(jsonGenerator);

      // Parents here run flow, app, then cascade, which is a different order from the flow
      // serializer's app-then-cascade list.
      jsonGenerator.writeArrayFieldStart(InfoFields.PARENTS);
      writeTypeID(jsonGenerator, ProcessType.flow.toString(), flowStepInfo.getFlowID());
      writeTypeID(jsonGenerator, ProcessType.app.toString(), flowStepInfo.getAppId());

      // if there is a cascade, write it.
      if (flowStepInfo.getFlow().getCascadeID() != null)
        writeTypeID(jsonGenerator, ProcessType.cascade.toString(), flowStepInfo.getFlow().getCascadeID());

      jsonGenerator.writeEndArray();


      TapSerializer.writeReducedTapsInfo(jsonGenerator, InfoFields.SOURCES, flowStepInfo.getSourceTapInfo());
      TapSerializer.writeReducedTapsInfo(jsonGenerator, InfoFields.SINKS, flowStepInfo.getSinkTapInfo());
      TapSerializer.writeReducedTapsInfo(jsonGenerator, InfoFields.TRAPS, flowStepInfo.getTrapTapInfo());

      // A null status URL leaves the key out entirely rather than writing a null value.
      String statusURL = flowStepInfo.getStatusURL();

      if (statusURL != null)
        jsonGenerator.writeStringField(InfoFields.STATUS_URL, statusURL);


  }
}
