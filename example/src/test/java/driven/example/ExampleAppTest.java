// Runs the example as a user would, each run in its own JVM against its own document server
// stand-in, and checks the documents the plug-in left at the server.
package driven.example;

import driven.com.fasterxml.jackson.databind.ObjectMapper;
import driven.server.DocumentServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ExampleAppTest
  {
  @ClassRule
  public static final TemporaryFolder FOLDER = new TemporaryFolder();

  static final List<Run> RUNS = new ArrayList<>();
  static Run c3, c3FailOnFlow, c2, c2LastFailed;

  /** One run of the example: its server, and the last version of each document by item type and key. */
  static class Run
    {
    final DocumentServer server;
    final Process process;
    final File log;
    final Map<String, Map<String, Object>> docs = new LinkedHashMap<>();
    final StringBuilder values = new StringBuilder();
    boolean stopped;

    Run( String... args ) throws Exception
      {
      this( DocumentServer.start( 0, FOLDER.newFolder() ), args );
      }

    Run( DocumentServer server, String... args ) throws Exception
      {
      this.server = server;
      log = FOLDER.newFile();

      List<String> command = new ArrayList<>( Arrays.asList( System.getProperty( "java.home" ) + "/bin/java", "-cp", System.getProperty( "surefire.test.class.path", System.getProperty( "java.class.path" ) ) ) );
      Arrays.stream( args ).filter( arg -> arg.startsWith( "-D" ) ).forEach( command::add );
      command.addAll( Arrays.asList( ExampleApp.class.getName(), server.getURL() ) );
      Arrays.stream( args ).filter( arg -> arg.startsWith( "--" ) ).forEach( command::add );

      process = new ProcessBuilder( command ).redirectErrorStream( true ).redirectOutput( log ).start();
      RUNS.add( this );
      }

    void finish() throws Exception
      {
      boolean ended = process.waitFor( 60, TimeUnit.SECONDS );
      String output = new String( Files.readAllBytes( log.toPath() ), StandardCharsets.UTF_8 );

      assertTrue( "still running: " + output, ended );
      assertEquals( output, 0, process.exitValue() );
      assertFalse( output, output.contains( "\tat " ) || output.contains( "Exception" ) );

      for( Map<String, Object> item : server.readAllItems() )
        {
        values.append( item.get( "value" ) );
        docs.put( item.get( "type" ) + "/" + item.get( "key" ), new ObjectMapper().readValue( (String) item.get( "value" ), Map.class ) );
        }

      stop();
      }

    void stop()
      {
      process.destroyForcibly();

      if( !stopped )
        server.stop();

      stopped = true;
      }

    Map<String, Object> doc( String itemType, Object id )
      {
      assertTrue( "no " + itemType + " " + id, docs.containsKey( itemType + "/" + id ) );
      return docs.get( itemType + "/" + id );
      }

    /** Documents of the item and document type, having parentId (if given) among their parents. */
    List<Map<String, Object>> docs( String itemType, String type, Object parentId )
      {
      return docs.entrySet().stream()
        .filter( entry -> entry.getKey().startsWith( itemType + "/" ) && type.equals( entry.getValue().get( "type" ) ) )
        .map( Map.Entry::getValue )
        .filter( doc -> parentId == null || parents( doc ).containsValue( parentId ) )
        .collect( Collectors.toList() );
      }

    Map<String, Object> named( String itemType, String type, String name )
      {
      List<Map<String, Object>> found = docs( itemType, type, null ).stream().filter( doc -> name.equals( doc.get( "name" ) ) ).collect( Collectors.toList() );
      assertEquals( 1, found.size() );
      return found.get( 0 );
      }
    }

  @BeforeClass
  public static void runExample() throws Exception
    {
    // all four at once, each with its own server
    c3 = new Run( "--flows=failed,ok" );
    c3FailOnFlow = new Run( "-Dcascading.management.state.service.appstats.failonflow=true", "--flows=failed,ok" );
    c2 = new Run( "-Dcascading.management.document.service.serialize.tap.extra.enable=true", "--cascading2" );
    c2LastFailed = new Run( "--cascading2", "--flows=ok,failed" );

    for( Run run : RUNS )
      run.finish();
    }

  @AfterClass
  public static void stopAll()
    {
    RUNS.forEach( Run::stop );
    }

  /** The document's parents: type to id. */
  static Map<Object, Object> parents( Map<String, Object> doc )
    {
    Map<Object, Object> parents = new LinkedHashMap<>();

    for( Map<String, Object> parent : list( doc.get( "parents" ) ) )
      parents.put( parent.get( "type" ), parent.get( "id" ) );

    return parents;
    }

  static List<Map<String, Object>> list( Object value )
    {
    return (List<Map<String, Object>>) value;
    }

  static Map<String, Object> map( Object value )
    {
    return (Map<String, Object>) value;
    }

  static Object status( Run run, String itemType, Object id )
    {
    return ( id == null ? run.docs( itemType, "app", null ).get( 0 ) : run.doc( itemType, id ) ).get( "status" );
    }

  static List<Object> field( Collection<Map<String, Object>> docs, String name )
    {
    return docs.stream().map( doc -> doc.get( name ) ).collect( Collectors.toList() );
    }

  static long num( Map<String, Object> doc, String name )
    {
    return ( (Number) doc.get( name ) ).longValue();
    }

  /** The node infos of the step, mapper first: their arrival order depends on when the buffer flushed. */
  static List<Map<String, Object>> nodes( Run run, Object stepId )
    {
    List<Map<String, Object>> nodes = run.docs( "Info", "node", stepId );
    nodes.sort( Comparator.comparing( node -> (String) node.get( "kind" ) ) );
    return nodes;
    }

  /** Step, node and slice infos of the flow: the step parented to the flow, nodes to the step, each slice to the node of its kind. */
  static List<Map<String, Object>> checkSteps( Run run, Map<String, Object> flow, boolean cascading3 )
    {
    List<Map<String, Object>> steps = run.docs( "Info", "step", flow.get( "id" ) );
    assertEquals( 1, steps.size() );
    Object stepId = steps.get( 0 ).get( "id" );
    assertEquals( flow.get( "id" ), parents( steps.get( 0 ) ).get( "flow" ) );

    List<Map<String, Object>> nodes = nodes( run, stepId );
    assertEquals( Arrays.asList( "MAPPER", "REDUCER" ), field( nodes, "kind" ) );

    List<Map<String, Object>> slices = run.docs( "Info", "slice", stepId );
    assertEquals( 3, slices.size() );

    for( Map<String, Object> slice : slices )
      {
      Map<String, Object> node = nodes.get( slice.get( "kind" ).equals( "MAPPER" ) ? 0 : 1 );
      assertEquals( node.get( "id" ), parents( slice ).get( "node" ) );
      }

    if( cascading3 )
      {
      Map<String, Object> edge = list( steps.get( 0 ).get( "flowNodeGraph" ) ).get( 0 );
      assertEquals( Arrays.asList( nodes.get( 0 ).get( "id" ), nodes.get( 1 ).get( "id" ) ), Arrays.asList( edge.get( "sourceProcessID" ), edge.get( "sinkProcessID" ) ) );
      }

    return slices;
    }

  /** The Cascading 3 app, flow, step, node and slice documents, parented. */
  @Test
  public void cascading3Documents()
    {
    Map<String, Object> app = c3.docs( "Info", "app", null ).get( 0 );
    assertEquals( "example", app.get( "name" ) );
    assertTrue( app.get( "pluginVersion" ) != null && app.get( "cascadingVersion" ) != null );

    Map<String, Object> flow = c3.named( "Info", "flow", "wordcount-2" );
    assertEquals( app.get( "id" ), parents( flow ).get( "app" ) );
    assertTrue( parents( flow ).containsKey( "cascade" ) );
    assertEquals( Arrays.asList( "SOURCE", "cascading.tap.hadoop.Hfs" ), Arrays.asList( list( flow.get( "sources" ) ).get( 0 ).get( "kind" ), list( flow.get( "sources" ) ).get( 0 ).get( "tapType" ) ) );
    assertEquals( "SINK", list( flow.get( "sinks" ) ).get( 0 ).get( "kind" ) );
    assertEquals( field( c3.docs( "Info", "step", flow.get( "id" ) ), "id" ), field( list( flow.get( "children" ) ), "id" ) );

    Map<String, Object> graph = map( flow.get( "graph" ) );
    assertEquals( Arrays.asList( "cascading.tap.hadoop.Hfs", "cascading.pipe.Pipe", "cascading.pipe.Each", "cascading.pipe.GroupBy", "cascading.pipe.Every", ExampleApp.ReportTap.class.getName() ), field( list( graph.get( "elements" ) ), "type" ) );
    assertEquals( 5, list( graph.get( "elementEdges" ) ).size() );

    checkSteps( c3, flow, true );
    }

  /** The Cascading 3 stats with the counters the example set, aliased and rolled up, and the app's final status. */
  @Test
  public void cascading3Stats()
    {
    Map<String, Object> flowInfo = c3.named( "Info", "flow", "wordcount-2" );
    List<Map<String, Object>> slices = checkSteps( c3, flowInfo, true );
    Object stepId = list( flowInfo.get( "children" ) ).get( 0 ).get( "id" );

    // two map tasks read 2 + 1 lines (44 + 15 bytes) and write 9 + 3 words; the reduce task writes 9 distinct words in 65 bytes
    for( Map<String, Object> stats : Arrays.asList( c3.doc( "FlowStats", flowInfo.get( "id" ) ), c3.doc( "FlowStepStats", stepId ) ) )
      {
      assertEquals( "SUCCESSFUL", stats.get( "status" ) );
      assertEquals( Arrays.asList( 15L, 21L, 59L, 65L, 3L, 2L, 1L ), Arrays.asList( num( stats, "tuplesRead" ), num( stats, "tuplesWritten" ), num( stats, "bytesRead" ), num( stats, "bytesWritten" ), num( stats, "countSlices" ), num( stats, "countMappers" ), num( stats, "countReducers" ) ) );
      Map<String, Object> sliceCounters = map( map( stats.get( "counters" ) ).entrySet().stream().filter( entry -> entry.getKey().endsWith( "SliceCounters" ) ).findFirst().get().getValue() );
      assertEquals( 15L, num( sliceCounters, "Tuples_Read" ) );
      }

    List<Map<String, Object>> nodes = nodes( c3, stepId );
    Map<String, Object> mapNode = c3.doc( "FlowNodeStats", nodes.get( 0 ).get( "id" ) );
    Map<String, Object> reduceNode = c3.doc( "FlowNodeStats", nodes.get( 1 ).get( "id" ) );
    assertEquals( Arrays.asList( 3L, 12L, 2L, 12L, 9L, 1L ), Arrays.asList( num( mapNode, "tuplesRead" ), num( mapNode, "tuplesWritten" ), num( mapNode, "countSlices" ), num( reduceNode, "tuplesRead" ), num( reduceNode, "tuplesWritten" ), num( reduceNode, "countReducers" ) ) );

    long read = 0;

    for( Map<String, Object> slice : slices )
      {
      assertEquals( "SUCCESSFUL", status( c3, "FlowSliceStats", slice.get( "id" ) ) );
      read += num( c3.doc( "FlowSliceStats", slice.get( "id" ) ), "tuplesRead" );
      }

    assertEquals( 15L, read );

    // the failed first flow: its reduce task failed twice
    Map<String, Object> failedFlow = c3.named( "Info", "flow", "wordcount-1" );
    Object failedSliceId = c3.docs( "Info", "slice", failedFlow.get( "id" ) ).stream().filter( slice -> slice.get( "kind" ).equals( "REDUCER" ) ).findFirst().get().get( "id" );
    assertEquals( Arrays.asList( "FAILED", "FAILED", 2 ), Arrays.asList( status( c3, "FlowStats", failedFlow.get( "id" ) ), status( c3, "FlowSliceStats", failedSliceId ), list( c3.doc( "FlowSliceStats", failedSliceId ).get( "attempts" ) ).size() ) );

    // lenient by default: the last flow succeeded; strict with failonflow
    assertEquals( Arrays.asList( "SUCCESSFUL", "FAILED" ), Arrays.asList( status( c3, "AppStats", null ), status( c3FailOnFlow, "AppStats", null ) ) );
    }

  /** The Cascading 2 app, flow, taps, Hadoop step with mapper and reducer nodes, slices, stats and final status. */
  @Test
  public void cascading2Documents()
    {
    Map<String, Object> app = c2.docs( "Info", "app", null ).get( 0 );
    Map<String, Object> flow = c2.named( "Info", "flow", "wordcount-1" );
    assertEquals( app.get( "id" ), parents( flow ).get( "app" ) );

    // the source Hfs described from the file system, as extended tap info is enabled
    List<Map<String, Object>> taps = c2.docs( "tap", "tap", flow.get( "id" ) );
    assertEquals( Arrays.asList( "SOURCE", "SINK" ), field( taps, "kind" ) );
    long size = Arrays.stream( ExampleApp.INPUT ).mapToLong( text -> text.getBytes( StandardCharsets.UTF_8 ).length ).sum();
    assertEquals( size, num( taps.get( 0 ), "size" ) );
    assertTrue( num( taps.get( 0 ), "modifiedTime" ) > 0 );

    for( Map<String, Object> slice : checkSteps( c2, flow, false ) )
      assertEquals( "SUCCESSFUL", status( c2, "FlowSliceStats", slice.get( "id" ) ) );

    Object stepId = c2.docs( "Info", "step", flow.get( "id" ) ).get( 0 ).get( "id" );
    assertEquals( Arrays.asList( "SUCCESSFUL", "SUCCESSFUL" ), Arrays.asList( status( c2, "FlowStepStats", stepId ), status( c2, "FlowStats", flow.get( "id" ) ) ) );
    assertTrue( ( (String) c2.doc( "FlowStepStats", stepId ).get( "jobID" ) ).startsWith( "job_" ) );

    assertEquals( Arrays.asList( "SUCCESSFUL", "FAILED" ), Arrays.asList( status( c2, "AppStats", null ), status( c2LastFailed, "AppStats", null ) ) );
    }

  /** The @Property values of the function and the sink tap, per visibility, sanitized and ordered. */
  @Test
  public void annotatedProperties()
    {
    Map<String, Object> flow = c3.named( "Info", "flow", "wordcount-2" );
    Map<String, Object> each = list( map( flow.get( "graph" ) ).get( "elements" ) ).get( 2 );
    Map<String, Object> delimiter = list( each.get( "properties" ) ).get( 0 );
    assertEquals( Arrays.asList( "delimiter", "regex the lines are split by", "PUBLIC" ), Arrays.asList( delimiter.get( "name" ), delimiter.get( "description" ), delimiter.get( "visibility" ) ) );
    assertEquals( Arrays.asList( "PUBLIC", "PROTECTED", "PRIVATE" ), new ArrayList<>( map( delimiter.get( "values" ) ).keySet() ) );
    assertEquals( Arrays.asList( "\\s+" ), map( delimiter.get( "values" ) ).get( "PROTECTED" ) );

    Map<String, Object> c2Sink = c2.docs( "tap", "tap", null ).stream().filter( tap -> tap.get( "kind" ).equals( "SINK" ) ).findFirst().get();

    for( Map<String, Object> sink : Arrays.asList( list( flow.get( "sinks" ) ).get( 0 ), c2Sink ) )
      {
      List<Map<String, Object>> properties = list( sink.get( "properties" ) );
      assertEquals( Arrays.asList( "url", "identifier" ), field( properties, "name" ) );
      assertEquals( "where the report is published", properties.get( 0 ).get( "description" ) );
      assertEquals( 1, map( properties.get( 0 ).get( "values" ) ).size() );
      assertTrue( map( properties.get( 0 ).get( "values" ) ).get( "PRIVATE" ).toString().matches( "\\[ftp://reports:\\*@localhost/wordcount-\\d]" ) );
      }

    for( Run run : RUNS )
      assertFalse( run.values.toString().contains( "secret" ) );
    }

  /** A server that rejects the plug-in's protocol version fails the job: the JVM ends with a non-zero status. */
  @Test
  public void failVerdictEndsWithErrorStatus() throws Exception
    {
    Run run = new Run( DocumentServer.start( 0, FOLDER.newFolder(), List.of( "2.0" ), List.of() ) );

    assertTrue( run.process.waitFor( 60, TimeUnit.SECONDS ) );
    assertEquals( 1, run.process.exitValue() );
    assertTrue( run.server.readAllItems().isEmpty() );
    }
  }
