/*
 * Serializes a Cascading 3 flow node info into a JSON object of identity fields, a parents array,
 * reduced source, sink and trap tap lists, the element graph and process annotations. serialize
 * only opens and closes the object, while writeBody writes every field in between and is
 * protected, so a subclass can override or reuse it.
 */
package driven.management.cascading3.json.info;

import driven.com.fasterxml.jackson.core.JsonGenerator;
import driven.com.fasterxml.jackson.databind.SerializerProvider;
import driven.management.cascading.json.common.TapSerializer;
import driven.management.cascading.json.info.InfoSerializer;
import driven.management.cascading3.info.Cascading3FlowNodeInfo;
import driven.management.meta.CascadingFields;
import driven.management.meta.InfoFields;
import driven.management.meta.ProcessType;

import java.io.IOException;

public class Cascading3FlowNodeInfoSerializer extends InfoSerializer<Cascading3FlowNodeInfo>
  {
  @Override
  public Class<Cascading3FlowNodeInfo> handledType()
    {
    return Cascading3FlowNodeInfo.class;
    }

  @Override
  public void serialize( Cascading3FlowNodeInfo value, JsonGenerator generator, SerializerProvider provider ) throws IOException
    {
    generator.writeStartObject();
    writeBody( value, generator );
    generator.writeEndObject();
    }

  protected void writeBody( Cascading3FlowNodeInfo info, JsonGenerator generator ) throws IOException
    {
    generator.writeStringField( CascadingFields.TYPE, ProcessType.node.toString() );
    generator.writeStringField( CascadingFields.ID, info.getID() );
    generator.writeStringField( CascadingFields.NAME, info.getName() );
    // The ordinal is read from the wrapped flow node itself, not from the info object.
    generator.writeNumberField( "ordinal", info.getFlowNode().getOrdinal() );

    // The slice kind field is left out entirely when no kind is set.
    if( info.getKind() != null )
      generator.writeStringField( InfoFields.SLICE_KIND, String.valueOf( info.getKind() ) );

    generator.writeStringField( InfoFields.PROCESS_ID, info.getProcessID() );

    writeOwner( generator );

    // Parents are written as type and ID pairs in the order app, flow, step; the step entry uses
    // the document parent ID.
    generator.writeArrayFieldStart( InfoFields.PARENTS );
    writeTypeID( generator, ProcessType.app.toString(), info.getAppID() );
    writeTypeID( generator, ProcessType.flow.toString(), info.getFlowID() );
    writeTypeID( generator, ProcessType.step.toString(), info.getDocumentParentID() );

    // The cascade parent is appended last, and only when the flow reports a non-null cascade ID.
    String cascadeID = info.getFlowStep().getFlow().getCascadeID();

    if( cascadeID != null )
      writeTypeID( generator, ProcessType.cascade.toString(), cascadeID );

    generator.writeEndArray();

    TapSerializer.writeReducedTapsInfo( generator, InfoFields.SOURCES, info.getSourceTapInfo() );
    TapSerializer.writeReducedTapsInfo( generator, InfoFields.SINKS, info.getSinkTapInfo() );
    TapSerializer.writeReducedTapsInfo( generator, InfoFields.TRAPS, info.getTrapTapInfo() );

    generator.writeObjectFieldStart( InfoFields.GRAPH );
    generator.writeObject( info.getElementGraphInfo() );
    generator.writeEndObject();

    generator.writeObjectField( "processAnnotations", info.getProcessAnnotations() );

    // Nodes written by this serializer are always flagged as not synthetic.
    generator.writeBooleanField( "isSynthetic", false );
    }
  }
