package driven.management.json;

import driven.com.fasterxml.jackson.core.JsonGenerator;
import driven.com.fasterxml.jackson.databind.JsonSerializer;
import driven.management.meta.CascadingFields;
import driven.management.meta.InfoFields;
import driven.management.util.StringUtil;

import java.io.IOException;

/**
 * Base of every serializer registered with a {@link JsonSerialization}. Subclasses name the type they
 * handle in handledType() and write the document in serialize().
 */
public abstract class CascadingSerializer<T> extends JsonSerializer<T>
  {
  /**
   * The type under which documents written by this serializer are put, by default the simple name
   * of the handled type, e.g. "FlowStats".
   */
  public String getDocumentType()
    {
    Class<T> type = handledType();

    return type != null ? type.getSimpleName() : getClass().getSimpleName();
    }

  /**
   * The owner of a document is the user running the application.
   */
  protected void writeOwner( JsonGenerator generator ) throws IOException
    {
    generator.writeStringField( CascadingFields.OWNER, System.getProperty( "user.name" ) );
    }

  /**
   * Writes one {"type":..,"id":..} object, so an array must be open on the generator.
   */
  protected static void writeTypeID( JsonGenerator generator, String type, String id ) throws IOException
    {
    generator.writeStartObject();
    generator.writeStringField( CascadingFields.TYPE, type );
    generator.writeStringField( CascadingFields.ID, id );
    generator.writeEndObject();
    }

  /**
   * Writes the comma separated tags as an array; nothing when there are none.
   */
  protected void writeDomainTags( JsonGenerator generator, String tags ) throws IOException
    {
    if( StringUtil.isEmpty( tags ) )
      return;

    generator.writeArrayFieldStart( InfoFields.DOMAIN_TAGS );

    for( String tag : StringUtil.split( tags, "," ) )
      generator.writeString( tag );

    generator.writeEndArray();
    }

  /**
   * The trace tells where in the user's code an element was created; left out when unknown.
   */
  protected void writeElementTrace( JsonGenerator generator, String trace ) throws IOException
    {
    if( trace != null )
      generator.writeStringField( CascadingFields.TRACE, trace );
    }
  }
