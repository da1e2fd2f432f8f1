/*
 * Checks the element-graph info built from the StandInFlow fixture: tap roles at flow and node
 * level, and the anonymous and user checkpoint flags. It also checks the edges into and out of the
 * sub-assembly, the JSON document Cascading3JsonSerialization writes for the flow, and node info
 * made when a step has no stats. Flow-level graph info is built from the factory's flow info,
 * while node-level info comes from a Cascading3FlowNodeInfo made on each call.
 */
package driven.management.cascading3.info;

import cascading.flow.FlowElement;
import cascading.flow.FlowNode;
import cascading.flow.planner.BaseFlowStep;
import cascading.flow.planner.Scope;
import cascading.management.state.ClientState;
import cascading.pipe.SubAssembly;
import cascading.property.ConfigDef;
import cascading.tap.Tap;
import cascading.stats.FlowStepStats;
import cascading.tap.hadoop.Hfs;

import driven.com.fasterxml.jackson.databind.JsonNode;
import driven.com.fasterxml.jackson.databind.ObjectMapper;
import driven.management.cascading3.StandInFlow;
import driven.management.cascading3.json.Cascading3JsonSerialization;
import driven.management.info.TapRole;
import driven.management.protocol.ProtocolConfigProvider;
import driven.management.util.CascadingUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.Test;

import static org.junit.Assert.*;

public class ElementGraphInfoTest
  {
  /**
   * JUnit 4 makes a fresh instance per test method, so each test gets its own fixture flow and
   * flow info.
   */
  private final StandInFlow stand = new StandInFlow( null );
  private final Cascading3InfoFactory factory = new Cascading3InfoFactory();
  private final Cascading3FlowInfo flowInfo = (Cascading3FlowInfo) factory.createFlowInfo( stand.flow );

  private Cascading3NodeElementGraphInfo nodeGraph( int which )
    {
    // A which of 1 picks node1 and any other value picks node2. A new node info is made on every
    // call, so no graph info is shared between calls.
    return new Cascading3FlowNodeInfo( factory, "app-1", which == 1 ? stand.node1 : stand.node2 ).getElementGraphInfo();
    }

  /** Roles are read from the graph at hand with its extents masked; checkpoint flags from the tap. */
  @Test
  public void tapRolesAndCheckpoints()
    {
    Cascading3FlowElementGraphInfo flowGraph = new Cascading3FlowElementGraphInfo( flowInfo );

    // At flow level, in is only read and out only written, while both checkpoint taps sit between
    // pipes and so count as intermediate.
    assertEquals( TapRole.source, flowGraph.getTapRole( stand.in ) );
    assertEquals( TapRole.intermediate, flowGraph.getTapRole( stand.ck ) );
    assertEquals( TapRole.intermediate, flowGraph.getTapRole( stand.tmp ) );
    assertEquals( TapRole.sink, flowGraph.getTapRole( stand.out ) );

    // the same tap ends the first node and starts the second
    assertEquals( TapRole.sink, nodeGraph( 1 ).getTapRole( stand.tmp ) );
    // Within step1, ck is still followed by tmpPipe, so it stays intermediate at node level too.
    assertEquals( TapRole.intermediate, nodeGraph( 1 ).getTapRole( stand.ck ) );
    assertEquals( TapRole.source, nodeGraph( 2 ).getTapRole( stand.tmp ) );

    // Only tmp combines an Hfs tap with the checkpoint key under DEFAULT. Each following case
    // changes one thing: REPLACE mode, no key, a non-Hfs tap with the key, and ck. Each of these
    // must be false.
    assertTrue( flowGraph.isAnonymousCheckpoint( stand.tmp ) );
    assertFalse( flowGraph.isAnonymousCheckpoint( StandInFlow.temporary( "/tmp/r", ConfigDef.Mode.REPLACE ) ) );
    assertFalse( flowGraph.isAnonymousCheckpoint( new Hfs( stand.tmp.getScheme(), "/tmp/y", true ) ) );
    Tap kept = new StandInFlow.SecretTap( "kept" );
    kept.getConfigDef().setProperty( ConfigDef.Mode.DEFAULT, "cascading.checkpoint", "true" );
    assertFalse( flowGraph.isAnonymousCheckpoint( kept ) );
    assertFalse( flowGraph.isAnonymousCheckpoint( stand.ck ) );

    // a user checkpoint is a kept (non-temporary) tap among the flow's checkpoints
    assertTrue( flowGraph.isUserCheckpoint( stand.ck ) );
    assertTrue( nodeGraph( 1 ).isUserCheckpoint( stand.ck ) );
    assertFalse( flowGraph.isUserCheckpoint( stand.tmp ) );
    assertFalse( flowGraph.isUserCheckpoint( stand.out ) );
    // kept carries the checkpoint key but was never added with addCheckpoint, so it is not a user
    // checkpoint.
    assertFalse( flowGraph.isUserCheckpoint( kept ) );
    }

  /** The edge entering a sub-assembly leaves its previous pipe; the edge leaving it leaves its tail. */
  @Test
  public void subAssemblyEdges()
    {
    Cascading3FlowElementGraphInfo flowGraph = new Cascading3FlowElementGraphInfo( flowInfo );

    // Keys are edge scopes and values the sub-assembly each edge crosses; Sub is crossed by
    // exactly one entering and one leaving edge.
    Map<Scope, SubAssembly> incoming = flowGraph.getIncomingAssemblyEdges();
    assertEquals( 1, incoming.size() );
    Scope edge = incoming.keySet().iterator().next();
    assertSame( stand.sub, incoming.get( edge ) );
    // The entering edge starts at head, Sub's previous pipe, and ends at each, the pipe inside it.
    assertSame( stand.head, flowGraph.getEdgeSource( edge ) );
    assertSame( stand.each, flowGraph.getEdgeTarget( edge ) );

    Map<Scope, SubAssembly> outgoing = flowGraph.getOutgoingAssemblyEdges();
    assertEquals( 1, outgoing.size() );
    edge = outgoing.keySet().iterator().next();
    assertSame( stand.sub, outgoing.get( edge ) );
    assertSame( stand.each, flowGraph.getEdgeSource( edge ) );
    assertSame( stand.ckPipe, flowGraph.getEdgeTarget( edge ) );
    }

  /** The flow document's element graph carries the roles, flags, edges and @Property values. */
  @Test
  public void flowDocument() throws Exception
    {
    String json = new Cascading3JsonSerialization( new ProtocolConfigProvider(), false ).write( flowInfo );
    JsonNode graph = new ObjectMapper().readTree( json ).get( "graph" );
    Map<String, JsonNode> elements = new HashMap<>();

    // Elements are indexed by id, so later lookups go through CascadingUtil.getIDFor on the
    // fixture objects.
    for( JsonNode element : graph.get( "elements" ) )
      elements.put( element.get( "id" ).asText(), element );

    String step1 = stand.step1.getID(), step2 = stand.step2.getID();

    // The five pipes are head, each, ckPipe, tmpPipe and tail; Sub is counted on its own.
    assertEquals( 10, elements.size() ); // 4 taps, 5 pipes, the sub-assembly
    JsonNode tmp = elements.get( id( stand.tmp ) );
    assertEquals( "intermediate", tmp.get( "role" ).asText() );
    assertTrue( tmp.get( "isAnonymousCheckpoint" ).asBoolean() );
    assertFalse( tmp.get( "isUserCheckpoint" ).asBoolean() );
    // tmp lists both step IDs in step order, since it sits in both steps' element graphs.
    assertEquals( "[\"" + step1 + "\",\"" + step2 + "\"]", tmp.get( "stepIDs" ).toString() );
    JsonNode ck = elements.get( id( stand.ck ) );
    assertTrue( ck.get( "isUserCheckpoint" ).asBoolean() );
    assertFalse( ck.get( "isAnonymousCheckpoint" ).asBoolean() );
    assertEquals( "source", elements.get( id( stand.in ) ).get( "role" ).asText() );
    assertEquals( "sink", elements.get( id( stand.out ) ).get( "role" ).asText() );
    // each lies inside Sub, so its parentID is Sub's id.
    assertEquals( id( stand.sub ), elements.get( id( stand.each ) ).get( "parentID" ).asText() );

    // Eight is one edge per link of the chain in, head, each, ckPipe, ck, tmpPipe, tmp, tail, out.
    assertEquals( 8, graph.get( "elementEdges" ).size() ); // extents left out
    // The single step edge runs from step1 to step2, the two steps meeting at tmp.
    assertEquals( 1, graph.get( "stepEdges" ).size() );
    assertEquals( step1, graph.get( "stepEdges" ).get( 0 ).get( "sourceID" ).asText() );
    assertEquals( edge( stand.head, stand.each, stand.sub ), graph.get( "incomingAssemblyEdges" ).toString() );
    assertEquals( edge( stand.each, stand.ckPipe, stand.sub ), graph.get( "outgoingAssemblyEdges" ).toString() );

    // the function's properties in @PropertyOrder, each value per visibility
    JsonNode properties = elements.get( id( stand.each ) ).get( "properties" );
    // zeta and alpha come first in @PropertyOrder order, and the unlisted beta follows.
    assertEquals( "zeta", properties.get( 0 ).get( "name" ).asText() );
    assertEquals( "alpha", properties.get( 1 ).get( "name" ).asText() );
    assertEquals( "beta", properties.get( 2 ).get( "name" ).asText() );
    assertEquals( "first letter", properties.get( 1 ).get( "description" ).asText() );
    // alpha is PUBLIC, so the same value appears for every visibility level.
    assertEquals( "{\"PUBLIC\":[\"a\"],\"PROTECTED\":[\"a\"],\"PRIVATE\":[\"a\"]}", properties.get( 1 ).get( "values" ).toString() );

    // the tap's private property, masked by its regex, before the public identifier
    properties = elements.get( id( stand.in ) ).get( "tap" ).get( "properties" );
    assertEquals( "credentials", properties.get( 0 ).get( "name" ).asText() );
    assertEquals( "login", properties.get( 0 ).get( "description" ).asText() );
    // Only the regex match is masked: the text before pass= survives and the match becomes a
    // single asterisk.
    assertEquals( "{\"PRIVATE\":[\"user=bob;*\"]}", properties.get( 0 ).get( "values" ).toString() );
    // The identifier property follows credentials and carries the tap path in.txt as its PUBLIC
    // value.
    assertEquals( "identifier", properties.get( 1 ).get( "name" ).asText() );
    assertEquals( "[\"in.txt\"]", properties.get( 1 ).get( "values" ).get( "PUBLIC" ).toString() );
    }

  /** Node info is made, without a kind, when the step has no stats yet or none for the node. */
  @Test
  public void nodeInfoWithoutNodeStats()
    {
    // step2 is paired with node1, which is not one of its nodes, so no node stats are found and
    // the kind stays null.
    assertNull( factory.createFlowNodeInfo( "app-1", stand.step2, stand.node1 ).getKind() );

    // An anonymous subclass whose createFlowStepStats returns null gives a step with no stats at
    // all.
    BaseFlowStep<Properties> unplanned = new BaseFlowStep<Properties>( stand.flow, "step3", null, stand.step2.getElementGraph() )
      {
      @Override
      protected FlowStepStats createFlowStepStats( ClientState clientState )
        {
        return null;
        }
      };

    assertNull( factory.createFlowNodeInfo( "app-1", unplanned, new FlowNode( unplanned, "node3", unplanned.getElementGraph() ) ).getKind() );
    }

  private static String id( FlowElement element )
    {
    return CascadingUtil.getIDFor( element );
    }

  private static String edge( FlowElement source, FlowElement target, FlowElement assembly )
    {
    // Builds the one-edge JSON array as the serializer is expected to write it, with keys in the
    // order sourceID, targetID, assemblyID.
    return "[{\"sourceID\":\"" + id( source ) + "\",\"targetID\":\"" + id( target ) + "\",\"assemblyID\":\"" + id( assembly ) + "\"}]";
    }
  }
