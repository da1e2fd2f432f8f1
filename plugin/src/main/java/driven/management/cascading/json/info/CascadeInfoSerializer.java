/*
 * Turns a CascadeInfo into one JSON object: the fixed cascade type, the id and name, the tags only
 * when present, the owner, a parents array, and the flows as children. The owner, domain-tag,
 * type-id and children writers come from InfoSerializer and write into the object opened here, so
 * they must run between the start and end calls.
 */
package driven.management.cascading.json.info;

import driven.com.fasterxml.jackson.core.JsonGenerator;
import driven.com.fasterxml.jackson.databind.SerializerProvider;
import driven.management.cascading.info.CascadeInfo;
import driven.management.meta.CascadingFields;
import driven.management.meta.InfoFields;
import driven.management.meta.ProcessType;
import driven.management.util.StringUtil;

import java.io.IOException;

/**
 * Writes the cascade document: type, id, name, tags, owner, the app parent and the child flows.
 */
public class CascadeInfoSerializer extends InfoSerializer<CascadeInfo>
  {
  @Override
  public Class<CascadeInfo> handledType()
    {
    return CascadeInfo.class;
    }

  @Override
  public void serialize( CascadeInfo cascadeInfo, JsonGenerator generator, SerializerProvider provider ) throws IOException
    {
    generator.writeStartObject();

    generator.writeStringField( CascadingFields.TYPE, ProcessType.cascade.toString() );
    generator.writeStringField( CascadingFields.ID, cascadeInfo.getID() );
    generator.writeStringField( CascadingFields.NAME, cascadeInfo.getName() );

    // When StringUtil.isEmpty holds for the tags, neither the raw tags field nor the domain tags
    // are written.
    if( !StringUtil.isEmpty( cascadeInfo.getTags() ) )
      {
      generator.writeStringField( InfoFields.TAGS, cascadeInfo.getTags() );
      writeDomainTags( generator, cascadeInfo.getTags() );
      }

    writeOwner( generator );

    // a cascade without flows has no known app
    generator.writeArrayFieldStart( InfoFields.PARENTS );

    // This may be null; the parents array is still opened and closed, so the field is always
    // present, just empty.
    String appID = cascadeInfo.getAppID();

    if( appID != null )
      writeTypeID( generator, ProcessType.app.toString(), appID );

    generator.writeEndArray();

    // Each flow id becomes a child entry tagged with the flow type.
    writeChildren( generator, InfoFields.CHILDREN, ProcessType.flow.toString(), cascadeInfo.getFlowIDs() );

    generator.writeEndObject();
    }
  }
