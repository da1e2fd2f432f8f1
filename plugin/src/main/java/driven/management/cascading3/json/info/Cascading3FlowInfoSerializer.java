/*
 * Writes a Cascading 3 flow info object as one JSON object: planner info first, then the shared
 * body fields written by the base class, then, when the flow has a step graph, an array of its
 * edges. Each edge goes through the generator's object writer, so its JSON shape comes from
 * whatever serializer is registered for edges.
 */
package driven.management.cascading3.json.info;

import cascading.flow.planner.process.FlowStepGraph;
import cascading.flow.planner.process.ProcessEdge;

import driven.com.fasterxml.jackson.core.JsonGenerator;
import driven.com.fasterxml.jackson.databind.SerializerProvider;
import driven.management.cascading.json.info.FlowInfoSerializer;
import driven.management.cascading3.info.Cascading3FlowInfo;
import driven.management.meta.InfoFields;

import java.io.IOException;
import java.util.Set;

public class Cascading3FlowInfoSerializer extends FlowInfoSerializer<Cascading3FlowInfo>
  {
  @Override
  public Class<Cascading3FlowInfo> handledType()
    {
    return Cascading3FlowInfo.class;
    }

  @Override
  public void serialize( Cascading3FlowInfo info, JsonGenerator generator, SerializerProvider provider ) throws IOException
    {
    generator.writeStartObject();

    generator.writeObjectField( InfoFields.PLANNER_INFO, info.getPlannerInfo() );

    writeBody( info, generator, provider );

    FlowStepGraph stepGraph = info.getStepGraph();

    // A null step graph omits the flowStepGraph field entirely rather than writing an empty array.
    if( stepGraph != null )
      writeFlowStepGraph( generator, stepGraph );

    generator.writeEndObject();
    }

  private void writeFlowStepGraph( JsonGenerator generator, FlowStepGraph stepGraph ) throws IOException
    {
    Set<ProcessEdge> edges = stepGraph.edgeSet();

    generator.writeArrayFieldStart( "flowStepGraph" );

    for( ProcessEdge edge : edges )
      generator.writeObject( edge );

    generator.writeEndArray();
    }
  }
