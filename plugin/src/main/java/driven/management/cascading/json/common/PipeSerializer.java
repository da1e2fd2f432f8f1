/*
 * Writes the fields describing a Pipe into a JSON object the caller has already opened, since
 * serialize never starts or ends one itself. It records id, class, name and parent id, then
 * branches on the pipe kind: operators add their selectors, operation and an operationType label,
 * splices add their join and grouping details, and checkpoints add a pipeType. The branch may pick
 * an object whose @Property annotations are appended last as a properties array.
 */
package driven.management.cascading.json.common;

import cascading.pipe.Checkpoint;
import cascading.pipe.CoGroup;
import cascading.pipe.Each;
import cascading.pipe.Every;
import cascading.pipe.HashJoin;
import cascading.pipe.Operator;
import cascading.pipe.Pipe;
import cascading.pipe.Splice;
import cascading.tuple.Fields;

import driven.com.fasterxml.jackson.core.JsonGenerator;
import driven.com.fasterxml.jackson.core.JsonProcessingException;
import driven.com.fasterxml.jackson.databind.SerializerProvider;
import driven.management.json.CascadingSerializer;
import driven.management.meta.CascadingFields;
import driven.management.util.CascadingUtil;
import driven.management.util.ReflectUtil;

import java.io.IOException;
import java.util.Map;

/**
 * A serializer for {@link Pipe} document types
 */
public class PipeSerializer extends CascadingSerializer<Pipe>
  {
  @Override
  public Class<Pipe> handledType()
    {
    return Pipe.class;
    }

  @Override
  public void serialize( Pipe pipe, JsonGenerator jsonGenerator, SerializerProvider serializerProvider ) throws IOException, JsonProcessingException
    {
    jsonGenerator.writeStringField( CascadingFields.ID, CascadingUtil.getIDFor( pipe ) );

    jsonGenerator.writeStringField( CascadingFields.TYPE, pipe.getClass().getName() );

    jsonGenerator.writeStringField( CascadingFields.NAME, pipe.getName() );

    // The parentID field is written only when a parent is found, so a pipe without one simply
    // lacks the key.
    Pipe parentPipe = CascadingUtil.getParentFor( pipe );

    if( parentPipe != null )
      jsonGenerator.writeStringField( "parentID", CascadingUtil.getIDFor( parentPipe ) );

    writeElementTrace( jsonGenerator, pipe.getTrace() );

    // Stays null unless a branch below assigns it, and with null the trailing properties array is
    // written empty, as it is for a Checkpoint or a plain Pipe.
    Object object = null;

    if( pipe instanceof Operator )
      {
      jsonGenerator.writeObjectField( "argumentSelector", ( (Operator) pipe ).getArgumentSelector() );
      jsonGenerator.writeObjectField( "operation", ( (Operator) pipe ).getOperation() );
      jsonGenerator.writeObjectField( "outputSelector", ( (Operator) pipe ).getOutputSelector() );

      if( pipe instanceof Each )
        {
        Each each = (Each) pipe;

        // The three checks are tried in order, so the first true flag decides the label; if none
        // holds, no operationType is written and object stays null.
        if( each.isFilter() )
          {
          jsonGenerator.writeStringField( "operationType", "Filter" );
          object = each.getFilter();
          }
        else if( each.isFunction() )
          {
          jsonGenerator.writeStringField( "operationType", "Function" );
          object = each.getFunction();
          }
        else if( each.isValueAssertion() )
          {
          jsonGenerator.writeStringField( "operationType", "ValueAssertion" );
          object = each.getValueAssertion();
          }
        }
      else if( pipe instanceof Every )
        {
        Every every = (Every) pipe;

        if( every.isAggregator() )
          {
          jsonGenerator.writeStringField( "operationType", "Aggregator" );
          object = every.getAggregator();
          }
        else if( every.isBuffer() )
          {
          jsonGenerator.writeStringField( "operationType", "Buffer" );
          object = every.getBuffer();
          }
        else if( every.isGroupAssertion() )
          {
          jsonGenerator.writeStringField( "operationType", "GroupAssertion" );
          object = every.getGroupAssertion();
          }
        }
      }
    else if( pipe instanceof Splice )
      {
      Splice splice = (Splice) pipe;
      object = splice;

      // HashJoin is matched by class first, the remaining labels come from the splice's own kind
      // flags, and a splice matching none of them gets no spliceType field.
      if( splice instanceof HashJoin )
        jsonGenerator.writeStringField( "spliceType", "HashJoin" );
      else if( splice.isGroupBy() )
        jsonGenerator.writeStringField( "spliceType", "GroupBy" );
      else if( splice.isCoGroup() )
        jsonGenerator.writeStringField( "spliceType", "CoGroup" );
      else if( splice.isMerge() )
        jsonGenerator.writeStringField( "spliceType", "Merge" );

      // Join details are written only for the two joining kinds, so GroupBy and Merge output
      // carries just the selectors and the sort flag below.
      if( splice instanceof HashJoin || splice instanceof CoGroup )
        {
        jsonGenerator.writeObjectField( "joiner", splice.getJoiner().getClass().getName() );
        jsonGenerator.writeNumberField( "numSelfJoins", splice.getNumSelfJoins() );
        jsonGenerator.writeObjectField( "declaredFields", splice.getDeclaredFields() );
        // No getter is used for this value; it is read by field name through ReflectUtil.
        jsonGenerator.writeObjectField( "resultGroupFields", ReflectUtil.returnInstanceFieldIfExistsSafe( splice, "resultGroupFields" ) );
        }

      writeArrayOf( jsonGenerator, "keySelectors", splice.getKeySelectors() );
      writeArrayOf( jsonGenerator, "sortingSelectors", splice.getSortingSelectors() );
      jsonGenerator.writeBooleanField( "isSortReversed", splice.isSortReversed() );
      }
    else if( pipe instanceof Checkpoint )
      {
      jsonGenerator.writeStringField( "pipeType", "Checkpoint" );
      }

    AnnotationSerializerUtil.serializeAnnotationsFromObject( jsonGenerator, object );
    }

  /**
   * Writes each map entry as an object with a running ordinal, so ordinals follow the map's
   * iteration order: entries named lhs and rhs give ordinals 0 and 1, and an empty map gives an
   * empty array.
   */
  private void writeArrayOf( JsonGenerator jsonGenerator, String name, Map<String, Fields> fieldsMap ) throws IOException
    {
    jsonGenerator.writeArrayFieldStart( name );
    int count = 0;

    for( Map.Entry<String, Fields> entry : fieldsMap.entrySet() )
      {
      jsonGenerator.writeStartObject();
      jsonGenerator.writeNumberField( "ordinal", count++ );
      jsonGenerator.writeStringField( "name", entry.getKey() );
      jsonGenerator.writeObjectField( "fields", entry.getValue() );
      jsonGenerator.writeEndObject();
      }

    jsonGenerator.writeEndArray();
    }
  }
