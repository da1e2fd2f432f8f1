/*
 * Writes an element graph as bare JSON fields into an object someone else has opened. There is one
 * array of elements, each with its own id and the ids of its steps, and arrays of element edges,
 * step edges and sub-assembly boundary edges. Every element reference goes through
 * CascadingUtil.getIDFor, so edge ids line up with element ids. Each helper opens and closes its
 * own array field.
 */
package driven.management.cascading.json.info;

import cascading.flow.FlowElement;
import cascading.flow.FlowStep;
import cascading.flow.planner.Scope;
import cascading.flow.planner.graph.Extent;
import cascading.pipe.Pipe;
import cascading.pipe.SubAssembly;
import cascading.tap.Tap;

import driven.com.fasterxml.jackson.core.JsonGenerator;
import driven.com.fasterxml.jackson.databind.SerializerProvider;
import driven.management.cascading.info.ElementGraphInfo;
import driven.management.cascading.info.TapInfo;
import driven.management.json.CascadingSerializer;
import driven.management.meta.CascadingFields;
import driven.management.util.CascadingUtil;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Writes fields only: the caller (the flow and node serializers) opens the object around them. The
 * fields are the elements in order, the element edges, the step edges and the edges entering and
 * leaving sub-assemblies; every reference is an element or step id.
 */
public class ElementGraphInfoSerializer extends CascadingSerializer<ElementGraphInfo>
  {
  @Override
  public Class<ElementGraphInfo> handledType()
    {
    return ElementGraphInfo.class;
    }

  @Override
  public void serialize( ElementGraphInfo graphInfo, JsonGenerator generator, SerializerProvider provider ) throws IOException
    {
    // The element array comes first, then the edge arrays. Each helper closes its own array, so
    // their order only sets the field order.
    writeElements( generator, graphInfo );
    writeElementEdges( generator, graphInfo );
    writeStepEdges( generator, graphInfo );
    writeAssemblyEdges( generator, graphInfo, "incomingAssemblyEdges", graphInfo.getIncomingAssemblyEdges() );
    writeAssemblyEdges( generator, graphInfo, "outgoingAssemblyEdges", graphInfo.getOutgoingAssemblyEdges() );
    }

  private void writeElements( JsonGenerator generator, ElementGraphInfo graphInfo ) throws IOException
    {
    generator.writeArrayFieldStart( "elements" );

    Iterator<FlowElement> iterator = graphInfo.getElementIterator();

    while( iterator.hasNext() )
      {
      FlowElement element = iterator.next();

      // The object is opened here even for pipes, so the pipe serializer's fields land inside it
      // and the stepIDs array below follows them.
      generator.writeStartObject();

      // pipes are written by the pipe serializer, which writes fields only
      if( element instanceof Pipe )
        generator.writeObject( element );
      else if( element instanceof Tap )
        writeTap( generator, graphInfo, (Tap) element );
      else
        {
        // An element that is neither a pipe nor a tap gets only its id and class name.
        generator.writeStringField( CascadingFields.ID, CascadingUtil.getIDFor( element ) );
        generator.writeStringField( CascadingFields.TYPE, element.getClass().getName() );
        }

      // The stepIDs array is always written. It stays empty when getStepID returns null.
      generator.writeArrayFieldStart( "stepIDs" );

      List<String> stepIDs = graphInfo.getStepID( element );

      if( stepIDs != null )
        {
        for( String stepID : stepIDs )
          generator.writeString( stepID );
        }

      generator.writeEndArray();

      generator.writeEndObject();
      }

    generator.writeEndArray();
    }

  private void writeTap( JsonGenerator generator, ElementGraphInfo graphInfo, Tap tap ) throws IOException
    {
    // This may be null. Then the tap gets no name field and no nested "tap" object, but keeps its
    // id, type, trace, role and checkpoint flags.
    TapInfo tapInfo = graphInfo.getTapInfo( tap );

    generator.writeStringField( CascadingFields.ID, CascadingUtil.getIDFor( tap ) );
    generator.writeStringField( CascadingFields.TYPE, tap.getClass().getName() );

    if( tapInfo != null && tapInfo.getName() != null )
      generator.writeStringField( CascadingFields.NAME, tapInfo.getName() );

    writeElementTrace( generator, tap.getTrace() );

    // String.valueOf turns a null role into the text "null" rather than failing.
    generator.writeStringField( "role", String.valueOf( graphInfo.getTapRole( tap ) ) );
    generator.writeBooleanField( "isAnonymousCheckpoint", graphInfo.isAnonymousCheckpoint( tap ) );
    generator.writeBooleanField( "isUserCheckpoint", graphInfo.isUserCheckpoint( tap ) );

    if( tapInfo != null )
      generator.writeObjectField( "tap", tapInfo );
    }

  private void writeElementEdges( JsonGenerator generator, ElementGraphInfo graphInfo ) throws IOException
    {
    generator.writeArrayFieldStart( "elementEdges" );

    // Each Scope is resolved to its two ends through graphInfo, not through the Scope itself.
    for( Scope edge : graphInfo.getElementEdges() )
      {
      FlowElement source = graphInfo.getEdgeSource( edge );
      FlowElement target = graphInfo.getEdgeTarget( edge );

      // the head and tail extents are no elements of the document
      if( source instanceof Extent || target instanceof Extent )
        continue;

      // Only edges whose two ends are both real elements reach this point.
      writeEdge( generator, CascadingUtil.getIDFor( source ), CascadingUtil.getIDFor( target ) );
      }

    generator.writeEndArray();
    }

  private void writeStepEdges( JsonGenerator generator, ElementGraphInfo graphInfo ) throws IOException
    {
    generator.writeArrayFieldStart( "stepEdges" );

    // Step edges are keyed by their id. The value is handed back to graphInfo to find the source
    // and target steps, so its type does not matter here.
    for( Map.Entry<String, Object> entry : graphInfo.getStepEdges().entrySet() )
      {
      FlowStep source = graphInfo.getStepEdgeSource( entry.getValue() );
      FlowStep target = graphInfo.getStepEdgeTarget( entry.getValue() );

      generator.writeStartObject();
      // The map key becomes the edge id, while the ends are written as the steps' own ids.
      generator.writeStringField( CascadingFields.ID, entry.getKey() );
      generator.writeStringField( "sourceID", source.getID() );
      generator.writeStringField( "targetID", target.getID() );
      generator.writeEndObject();
      }

    generator.writeEndArray();
    }

  /**
   * One entry per edge that crosses the boundary of a sub-assembly, naming the assembly.
   */
  private void writeAssemblyEdges( JsonGenerator generator, ElementGraphInfo graphInfo, String fieldName, Map<Scope, SubAssembly> edges ) throws IOException
    {
    generator.writeArrayFieldStart( fieldName );

    // Incoming and outgoing edges share this writer; only the field name differs.
    for( Map.Entry<Scope, SubAssembly> entry : edges.entrySet() )
      {
      generator.writeStartObject();
      generator.writeStringField( "sourceID", CascadingUtil.getIDFor( graphInfo.getEdgeSource( entry.getKey() ) ) );
      generator.writeStringField( "targetID", CascadingUtil.getIDFor( graphInfo.getEdgeTarget( entry.getKey() ) ) );
      // The assembly is named by the same id scheme as the elements, so it can be matched against
      // a pipe entry.
      generator.writeStringField( "assemblyID", CascadingUtil.getIDFor( entry.getValue() ) );
      generator.writeEndObject();
      }

    generator.writeEndArray();
    }

  /**
   * Element edges carry no id of their own, unlike step edges.
   */
  private void writeEdge( JsonGenerator generator, String sourceID, String targetID ) throws IOException
    {
    generator.writeStartObject();
    generator.writeStringField( "sourceID", sourceID );
    generator.writeStringField( "targetID", targetID );
    generator.writeEndObject();
    }
  }
