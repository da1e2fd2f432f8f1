/*
 * Builds one fixed Cascading flow for tests. Four taps are registered on a Flow by role, and a
 * pipe chain runs through a SubAssembly and two Checkpoints. The graph returned by connect is then
 * cut by hand into two BaseFlowStep objects, each wrapped by one FlowNode, with the tmp tap shared
 * by both cuts. Upper and SecretTap carry @Property getters so tests can check how annotated
 * properties are ordered, described and masked. Every built part is a public final field, so tests
 * read them directly instead of searching the graph.
 */
package driven.management.cascading3;

import cascading.flow.Flow;
import cascading.flow.FlowNode;
import cascading.flow.planner.BaseFlowStep;
import cascading.flow.planner.graph.ElementGraph;
import cascading.flow.planner.graph.FlowElementGraph;
import cascading.management.annotation.Property;
import cascading.management.annotation.PropertyDescription;
import cascading.management.annotation.PropertyOrder;
import cascading.management.annotation.PropertyRegexSanitizer;
import cascading.management.annotation.Visibility;
import cascading.management.state.ClientState;
import cascading.operation.BaseOperation;
import cascading.operation.Function;
import cascading.pipe.Checkpoint;
import cascading.pipe.Each;
import cascading.pipe.Pipe;
import cascading.pipe.SubAssembly;
import cascading.property.ConfigDef;
import cascading.scheme.Scheme;
import cascading.tap.Tap;
import cascading.tap.hadoop.Hfs;
import cascading.tap.local.FileTap;
import cascading.tuple.Fields;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * A small flow built as a host builds one: in -> Each (inside a SubAssembly) -> Checkpoint "ck"
 * (user tap) -> Checkpoint "tmp" (temporary tap) -> out; planned as two steps of one node each,
 * split at the temporary tap.
 */
public class StandInFlow
  {
  /**
   * The listed order puts zeta before alpha, although the getters are declared alpha, beta, zeta.
   * Beta is not listed, and the test expects it third, after the two listed names.
   */
  @PropertyOrder({"zeta", "alpha"})
  public static class Upper extends BaseOperation<Object> implements Function
    {
    public Upper()
      {
      // Declares the single output field line; Sub keeps only this result through Fields.RESULTS.
      super( new Fields( "line" ) );
      }

    // The only getter here with a visibility and a description; the test expects its value under
    // PUBLIC, PROTECTED and PRIVATE alike.
    @Property(name = "alpha", visibility = Visibility.PUBLIC)
    @PropertyDescription("first letter")
    public String getAlpha()
      {
      return "a";
      }

    @Property(name = "beta")
    public String getBeta()
      {
      return "b";
      }

    @Property(name = "zeta")
    public String getZeta()
      {
      return "z";
      }
    }

  public static class SecretTap extends FileTap
    {
    public SecretTap( String path )
      {
      super( new Scheme<Properties>( new Fields( "line" ), new Fields( "line" ) ), path );
      }

    /**
     * A PRIVATE value whose sanitizer regex matches the pass= part. The test expects that match
     * replaced by an asterisk while the text before it is kept.
     */
    @Property(name = "credentials", visibility = Visibility.PRIVATE)
    @PropertyDescription("login")
    @PropertyRegexSanitizer("pass=\\w+")
    public String getCredentials()
      {
      return "user=bob;pass=xyz";
      }
    }

  static class Sub extends SubAssembly
    {
    final Each each;

    /**
     * The Each is built on previous and set as the only tail. So the edge into the assembly runs
     * from previous to each, and the edge out leaves each.
     */
    Sub( Pipe previous )
      {
      super( previous );
      each = new Each( previous, Fields.ALL, new Upper(), Fields.RESULTS );
      setTails( each );
      }
    }

  /**
   * Filled with the two app keys before the Flow is made, because the map is handed to the Flow
   * constructor.
   */
  public final Map<Object, Object> properties = new HashMap<>();
  public final Flow<Properties> flow;
  public final Tap in, ck, tmp, out;
  public final Pipe head, each, sub, ckPipe;
  public final BaseFlowStep<Properties> step1, step2;
  public final FlowNode node1, node2;

  public StandInFlow( ClientState clientState )
    {
    properties.put( "cascading.app.id", "app-1" );
    properties.put( "cascading.app.name", "app" );
    flow = new Flow<>( "flow", properties, new Properties(), null, clientState );
    in = new SecretTap( "in.txt" );
    ck = new SecretTap( "ck.txt" );
    // An Hfs tap marked as a checkpoint under Mode.DEFAULT; tests treat this one as the anonymous
    // checkpoint.
    tmp = temporary( "/tmp/x", ConfigDef.Mode.DEFAULT );
    out = new SecretTap( "out.txt" );
    flow.addSource( "in", in );
    // Both ck and tmp are registered as checkpoints. Only ck is a SecretTap, which is what tests
    // use to tell a user checkpoint from the temporary one.
    flow.addCheckpoint( "ck", ck );
    flow.addCheckpoint( "tmp", tmp );
    flow.addSink( "out", out );

    head = new Pipe( "in" );
    Sub assembly = new Sub( head );
    sub = assembly;
    each = assembly.each;
    // The checkpoint pipes take the same names as the checkpoint taps registered above.
    ckPipe = new Checkpoint( "ck", sub );
    Pipe tmpPipe = new Checkpoint( "tmp", ckPipe );
    Pipe tail = new Pipe( "out", tmpPipe );
    // Only the tail is passed; head, sub and both checkpoint pipes reach the graph through each
    // pipe's previous link.
    FlowElementGraph graph = flow.connect( tail );

    // step1 holds everything up to and including tmp, and step2 starts again at tmp. The shared
    // tmp is why tests expect it to be a sink of node1 and a source of node2.
    step1 = new BaseFlowStep<>( flow, "step1", null, new ElementGraph( graph, in, head, each, ckPipe, ck, tmpPipe, tmp ) );
    step2 = new BaseFlowStep<>( flow, "step2", null, new ElementGraph( graph, tmp, tail, out ) );
    // One node per step, each reusing its step's element graph.
    node1 = new FlowNode( step1, "node1", step1.getElementGraph() );
    node2 = new FlowNode( step2, "node2", step2.getElementGraph() );
    }

  /** A temporary tap with the checkpoint key under the given mode. */
  public static Tap temporary( String path, ConfigDef.Mode mode )
    {
    Tap tap = new Hfs( new Scheme<>( Fields.ALL, Fields.ALL ), path, true );
    // The checkpoint key is set only under the given mode. Tests build one under REPLACE to show
    // that a different mode does not make an anonymous checkpoint.
    tap.getConfigDef().setProperty( mode, "cascading.checkpoint", "true" );
    return tap;
    }
  }
