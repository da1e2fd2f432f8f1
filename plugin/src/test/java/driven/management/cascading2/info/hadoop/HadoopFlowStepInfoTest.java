/*
 * Drives the Cascading 2 client state with node recording switched on and a DocumentService that
 * keeps every object it is given, then records two Hadoop steps built on one flow, one with no
 * reduces and one with two. The map-only step is expected to yield a single mapper node, and the
 * map-reduce step a mapper node then a reducer node, each with its own ID. The slices recorded for
 * the second step are serialized to JSON to check that each one names the node of its own kind as
 * its node parent.
 */
package driven.management.cascading2.info.hadoop;

import cascading.flow.Flow;
import cascading.flow.FlowNode;
import cascading.flow.hadoop.HadoopFlowStep;
import cascading.flow.planner.graph.ElementGraph;
import cascading.management.DocumentService;
import cascading.stats.hadoop.HadoopSliceStats;
import cascading.stats.hadoop.HadoopSliceStats.Kind;

import driven.com.fasterxml.jackson.databind.JsonNode;
import driven.com.fasterxml.jackson.databind.ObjectMapper;
import driven.management.cascading.info.FlowNodeInfo;
import driven.management.cascading.info.FlowSliceInfo;
import driven.management.cascading2.json.Cascading2JsonSerialization;
import driven.management.cascading2.state.DrivenClientState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.mapred.JobConf;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

/** Mapper and reducer nodes of Hadoop steps, and the node parents of their slices, as the client state records them. */
public class HadoopFlowStepInfoTest
  {
  /**
   * Filled by the recorder in the order put is called; cleared between the two recordings so each
   * step's documents are read apart.
   */
  private final List<Object> recorded = new ArrayList<Object>();

  @Test
  public void nodesByReducesAndSliceParents() throws Exception
    {
    DrivenClientState state = new DrivenClientState();
    state.setProperties( Collections.<Object, Object>singletonMap( DrivenClientState.CONF_ENABLE_CASCADING2_NODE_RECORDING, "true" ) );
    state.setDocumentService( recorder() );
    Flow<JobConf> flow = new Flow<JobConf>( "flow", new HashMap<Object, Object>(), null, null, state );
    ElementGraph graph = new ElementGraph( flow.connect() );
    HadoopFlowStep mapOnly = new HadoopFlowStep( flow, "map", jobConf( 0 ), graph );
    HadoopFlowStep mapReduce = new HadoopFlowStep( flow, "map-reduce", jobConf( 2 ), graph );

    // One node with one slice stats per Kind, all on the map-reduce step; the map-only step gets
    // none, and the slices checked below come from these.
    for( Kind kind : Kind.values() )
      {
      FlowNode node = new FlowNode( mapReduce, kind.name(), graph );
      node.getFlowNodeStats().addSliceStats( new HadoopSliceStats( node.getFlowNodeStats(), kind, 0 ) );
      }

    mapReduce.getFlowStepStats().markRunning();

    state.recordFlowStep( mapOnly );
    List<FlowNodeInfo> mapOnlyNodes = recordedOf( FlowNodeInfo.class );
    assertEquals( 1, mapOnlyNodes.size() );
    assertEquals( Kind.MAPPER, mapOnlyNodes.get( 0 ).getKind() );

    // Cleared so the counts below cover only the map-reduce step.
    recorded.clear();
    state.recordFlowStep( mapReduce );
    List<FlowNodeInfo> nodes = recordedOf( FlowNodeInfo.class );
    assertEquals( 2, nodes.size() );
    assertEquals( Kind.MAPPER, nodes.get( 0 ).getKind() );
    assertEquals( Kind.REDUCER, nodes.get( 1 ).getKind() );
    assertNotEquals( nodes.get( 0 ).getID(), nodes.get( 1 ).getID() );
    // Node IDs must differ across steps as well as within one.
    assertNotEquals( mapOnlyNodes.get( 0 ).getID(), nodes.get( 0 ).getID() );

    // each slice's node parent is the node of its kind
    Cascading2JsonSerialization json = new Cascading2JsonSerialization( null, false );
    List<FlowSliceInfo> slices = recordedOf( FlowSliceInfo.class );
    assertEquals( 2, slices.size() );

    for( FlowSliceInfo slice : slices )
      {
      // Each slice is serialized on its own; its parents array is scanned for the entry whose type
      // is node, and the last such entry wins.
      JsonNode parents = new ObjectMapper().readTree( json.write( slice ) ).get( "parents" );
      String nodeID = null;

      for( JsonNode parent : parents )
        {
        if( "node".equals( parent.get( "type" ).asText() ) )
          nodeID = parent.get( "id" ).asText();
        }

      // The slice's Kind ordinal picks the expected node, matching the mapper-then-reducer order
      // asserted above.
      assertEquals( nodes.get( slice.getKind().ordinal() ).getID(), nodeID );
      }
    }

  private static JobConf jobConf( int reduces )
    {
    // JobConf(false) skips Hadoop's default resources, so only the reduce count set here comes
    // from this configuration.
    JobConf jobConf = new JobConf( false );
    jobConf.setNumReduceTasks( reduces );

    return jobConf;
    }

  private <T> List<T> recordedOf( Class<T> type )
    {
    // Keeps recorded order and skips objects of other types; an empty list when nothing matches.
    List<T> result = new ArrayList<T>();

    for( Object object : recorded )
      {
      if( type.isInstance( object ) )
        result.add( type.cast( object ) );
      }

    return result;
    }

  /** Keeps what the client state records, in order. */
  private DocumentService recorder()
    {
    // Both put overloads keep only the object, dropping type and key; lookups return null and the
    // remaining service calls do nothing.
    return new DocumentService()
      {
      public void put( String key, Object object )
        {
        recorded.add( object );
        }

      public void put( String type, String key, Object object )
        {
        recorded.add( object );
        }

      public void setProperties( Map<Object, Object> properties )
        {
        }

      public void startService()
        {
        }

      public void stopService()
        {
        }

      public boolean supportsFind()
        {
        return false;
        }

      public Map get( String type, String key )
        {
        return null;
        }

      public List<Map<String, Object>> find( String type, String[] query )
        {
        return null;
        }
      };
    }
  }
