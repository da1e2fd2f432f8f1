/*
 * Turns TapInfo into JSON in two shapes. serialize writes the full document, a standalone object
 * with type, owner, tags, parent links and either nested children or the leaf scheme, uri and
 * per-part storage figures. The static writeReduced methods write a smaller object without owner,
 * tags or parts, and recurse into children in that same reduced form. Both shapes end with the
 * tap's property instances as a properties array, and nullable numbers go through helpers that
 * write an explicit null instead of dropping the key.
 */
package driven.management.cascading.json.common;

import driven.com.fasterxml.jackson.core.JsonGenerator;
import driven.com.fasterxml.jackson.databind.SerializerProvider;
import driven.management.cascading.info.TapInfo;
import driven.management.cascading.info.TapsInfo;
import driven.management.json.CascadingSerializer;
import driven.management.meta.CascadingFields;
import driven.management.meta.InfoFields;
import driven.management.meta.ProcessType;
import driven.management.util.StringUtil;

import java.io.IOException;
import java.util.List;

/**
 * A serializer for {@link driven.management.cascading.info.TapInfo} document types
 */
public class TapSerializer extends CascadingSerializer<TapInfo>
  {
  @Override
  public String getDocumentType()
    {
    return "tap";
    }

  /**
   * Opens an array under the given field name, so the caller must be positioned inside an object;
   * an empty taps collection yields an empty array.
   */
  public static void writeReducedTapsInfo( JsonGenerator jsonGenerator, String parentType, TapsInfo<Object> tapsInfo ) throws IOException
    {
    jsonGenerator.writeArrayFieldStart( parentType );

    for( TapInfo tap : tapsInfo.getTaps() )
      writeReducedTapInfo( jsonGenerator, tap );

    jsonGenerator.writeEndArray();
    }

  /**
   * Children are written by recursion into this method, so the nesting depth of the output follows
   * the depth of the child tree.
   */
  protected static void writeReducedTapInfo( JsonGenerator jsonGenerator, TapInfo tapInfo ) throws IOException
    {
    jsonGenerator.writeStartObject();

    jsonGenerator.writeStringField( CascadingFields.ID, tapInfo.getID() );
    if( tapInfo.getName() != null )
      jsonGenerator.writeStringField( "name", tapInfo.getName() );
    jsonGenerator.writeStringField( "kind", tapInfo.getKind().toString() );
    jsonGenerator.writeStringField( "uri", tapInfo.getURI() );
    jsonGenerator.writeStringField( "tapType", tapInfo.getTapType() );
    jsonGenerator.writeStringField( "schemeType", tapInfo.getSchemeType() );
    jsonGenerator.writeStringField( "protocol", tapInfo.getProtocol() );
    writeNullSafeLongField( jsonGenerator, "size", tapInfo.getTotalSize() );
    writeNullSafeLongField( jsonGenerator, "modifiedTime", tapInfo.getModifiedTime() );

    // Each tap lists two parent links in a fixed order: its direct parent with that parent's type,
    // then the owning app.
    jsonGenerator.writeArrayFieldStart( InfoFields.PARENTS );
      writeTypeID( jsonGenerator, tapInfo.getParentType().toString(), tapInfo.getDocumentParentID() );
      writeTypeID( jsonGenerator, ProcessType.app.toString(), tapInfo.getAppId() );
    jsonGenerator.writeEndArray();

    List<TapInfo> children = tapInfo.getChildren();

    // A tap with children is treated as a composite and gets a children array instead of its own
    // scheme.
    if( children.isEmpty() )
      {
      jsonGenerator.writeObjectField( "scheme", tapInfo.getScheme() );
      jsonGenerator.writeStringField( "uri", tapInfo.getURI() );
      }
    else
      {
      jsonGenerator.writeArrayFieldStart( InfoFields.CHILDREN );
      for( TapInfo childTap : children )
        writeReducedTapInfo( jsonGenerator, childTap );
      jsonGenerator.writeEndArray();
      }

    AnnotationSerializerUtil.serializePropertyInstances( jsonGenerator, tapInfo.getPropertyInstances() );

    jsonGenerator.writeEndObject();
    }

  /**
   * Keeps the key present with a JSON null rather than omitting it, so the field appears in every
   * tap object whether or not the value is known.
   */
  static void writeNullSafeLongField( JsonGenerator jsonGenerator, String name, Long value ) throws IOException
    {
    if( value == null )
      jsonGenerator.writeNullField( name );
    else
      jsonGenerator.writeNumberField( name, value.longValue() );
    }

  /**
   * Integer counterpart of writeNullSafeLongField, used here for the block count and replication.
   */
  static void writeNullSafeIntegerField( JsonGenerator jsonGenerator, String name, Integer value ) throws IOException
    {
    if( value == null )
      jsonGenerator.writeNullField( name );
    else
      jsonGenerator.writeNumberField( name, value.intValue() );
    }

  @Override
  public Class<TapInfo> handledType()
    {
    return TapInfo.class;
    }

  @Override
  public void serialize( TapInfo tapInfo, JsonGenerator jsonGenerator, SerializerProvider serializerProvider ) throws IOException
    {
    jsonGenerator.writeStartObject();
    jsonGenerator.writeStringField( CascadingFields.TYPE, "tap" );

    jsonGenerator.writeStringField( CascadingFields.ID, tapInfo.getID() );
    // name is omitted when null, and tags below are skipped when null or empty.
    if( tapInfo.getName() != null )
      jsonGenerator.writeStringField( "name", tapInfo.getName() );
    jsonGenerator.writeStringField( "kind", tapInfo.getKind().toString() );
    jsonGenerator.writeStringField( "tapType", tapInfo.getTapType() );
    jsonGenerator.writeStringField( "schemeType", tapInfo.getSchemeType() );
    jsonGenerator.writeStringField( "protocol", tapInfo.getProtocol() );
    writeNullSafeLongField( jsonGenerator, "size", tapInfo.getTotalSize() );
    writeNullSafeLongField( jsonGenerator, "modifiedTime", tapInfo.getModifiedTime() );

    writeOwner( jsonGenerator );

    if( !StringUtil.isEmpty( tapInfo.getTags() ) )
      jsonGenerator.writeStringField( InfoFields.TAGS, tapInfo.getTags() );

    // parentID repeats the direct parent id as a flat field alongside the parents array.
    jsonGenerator.writeStringField( "parentID", tapInfo.getDocumentParentID() );
    jsonGenerator.writeArrayFieldStart( InfoFields.PARENTS );
    writeTypeID( jsonGenerator, tapInfo.getParentType().toString(), tapInfo.getDocumentParentID() );
    writeTypeID( jsonGenerator, ProcessType.app.toString(), tapInfo.getAppId() );
    jsonGenerator.writeEndArray();

    List<TapInfo> children = tapInfo.getChildren();

    if( children.isEmpty() )
      {
      jsonGenerator.writeObjectField( "scheme", tapInfo.getScheme() );
      jsonGenerator.writeStringField( "uri", tapInfo.getURI() );

      // In the leaf case the parts array always gets at least one entry: a tap with no parts is
      // written as its own single part, while one with three parts yields three entries.
      List<TapInfo> parts = tapInfo.getParts();

      jsonGenerator.writeArrayFieldStart( "parts" );

      if( parts.isEmpty() )
        writePart( jsonGenerator, tapInfo );
      else
        writeParts( jsonGenerator, parts );

      jsonGenerator.writeEndArray();
      }
    else
      {
      jsonGenerator.writeArrayFieldStart( InfoFields.CHILDREN );
        for( TapInfo child : children )
          jsonGenerator.writeObject( child );
      jsonGenerator.writeEndArray();
      }

    AnnotationSerializerUtil.serializePropertyInstances( jsonGenerator, tapInfo.getPropertyInstances() );

    jsonGenerator.writeEndObject();
    }

  private void writeParts( JsonGenerator jsonGenerator, List<TapInfo> parts ) throws IOException
    {
    for( TapInfo part : parts )
      writePart( jsonGenerator, part );
    }

  /**
   * A part is keyed by its URI rather than its id, and carries its own size rather than the
   * tap-wide total written at the top level.
   */
  private void writePart( JsonGenerator jsonGenerator, TapInfo tapInfo ) throws IOException
    {
    jsonGenerator.writeStartObject();

    jsonGenerator.writeStringField( CascadingFields.ID, tapInfo.getURI() );

    writeNullSafeLongField( jsonGenerator, "size", tapInfo.getSize() );
    writeNullSafeLongField( jsonGenerator, "blockSize", tapInfo.getBlockSize() );
    writeNullSafeIntegerField( jsonGenerator, "numBlocks", tapInfo.getNumBlocks() );
    writeNullSafeIntegerField( jsonGenerator, "replication", tapInfo.getReplication() );

    jsonGenerator.writeEndObject();
    }
  }
