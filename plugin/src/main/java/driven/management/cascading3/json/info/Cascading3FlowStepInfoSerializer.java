/*
 * Serializes a Cascading 3 flow step info as a JSON object: the base class body, then the edges of
 * the step's flow node graph when one exists, then process annotations. Edges are written one by
 * one with the generator's object writer, so their JSON form comes from the serializer registered
 * for the edge type.
 */
package driven.management.cascading3.json.info;

import cascading.flow.FlowStep;
import cascading.flow.planner.process.FlowNodeGraph;
import cascading.flow.planner.process.ProcessEdge;

import driven.com.fasterxml.jackson.core.JsonGenerator;
import driven.com.fasterxml.jackson.databind.SerializerProvider;
import driven.management.cascading.json.info.FlowStepInfoSerializer;
import driven.management.cascading3.info.Cascading3FlowStepInfo;

import java.io.IOException;
import java.util.Set;

public class Cascading3FlowStepInfoSerializer extends FlowStepInfoSerializer<Cascading3FlowStepInfo>
  {
  @Override
  public Class<Cascading3FlowStepInfo> handledType()
    {
    return Cascading3FlowStepInfo.class;
    }

  @Override
  public void serialize( Cascading3FlowStepInfo info, JsonGenerator generator, SerializerProvider provider ) throws IOException
    {
    generator.writeStartObject();

    writeBody( info, generator );

    FlowStep flowStep = info.getFlowStep();

    // The graph is read from the live FlowStep, not from the info object.
    FlowNodeGraph nodeGraph = flowStep.getFlowNodeGraph();

    // Without a node graph the flowNodeGraph array is skipped, but annotations are still written.
    if( nodeGraph != null )
      writeFlowNodeGraph( generator, nodeGraph );

    generator.writeObjectField( "processAnnotations", info.getProcessAnnotations() );

    generator.writeEndObject();
    }

  private void writeFlowNodeGraph( JsonGenerator generator, FlowNodeGraph nodeGraph ) throws IOException
    {
    Set<ProcessEdge> edges = nodeGraph.edgeSet();

    generator.writeArrayFieldStart( "flowNodeGraph" );

    for( ProcessEdge edge : edges )
      generator.writeObject( edge );

    generator.writeEndArray();
    }
  }
