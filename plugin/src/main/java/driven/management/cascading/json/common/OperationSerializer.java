/*
 * Writes an Operation as a self-contained JSON object holding its concrete class name, its trace
 * when it is a BaseOperation, and its declared fields, which are handed back to the generator to
 * serialize.
 */
package driven.management.cascading.json.common;

import cascading.operation.BaseOperation;
import cascading.operation.Operation;

import driven.com.fasterxml.jackson.core.JsonGenerator;
import driven.com.fasterxml.jackson.core.JsonProcessingException;
import driven.com.fasterxml.jackson.databind.SerializerProvider;
import driven.management.json.CascadingSerializer;
import driven.management.meta.CascadingFields;

import java.io.IOException;

public class OperationSerializer extends CascadingSerializer<Operation>
  {
  @Override
  public Class<Operation> handledType()
    {
    return Operation.class;
    }

  @Override
  public void serialize( Operation operation, JsonGenerator jsonGenerator, SerializerProvider serializerProvider ) throws IOException, JsonProcessingException
    {
    jsonGenerator.writeStartObject();

    jsonGenerator.writeStringField( CascadingFields.TYPE, operation.getClass().getName() );

    // Only BaseOperation exposes a trace, so other Operation implementations get no trace field at
    // all.
    if( operation instanceof BaseOperation )
      writeElementTrace( jsonGenerator, ( (BaseOperation<?>) operation ).getTrace() );

    jsonGenerator.writeObjectField( "fieldDeclaration", operation.getFieldDeclaration() );

    jsonGenerator.writeEndObject();
    }

  }
