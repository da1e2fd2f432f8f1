// Plays the host's part for the plug-in: configures it, loads its document service and client
// state by class name as the host does, runs small word-count flows through the Cascading stand-in
// (only the statuses, stats and counters a host reports; no data is processed), then lets the JVM
// exit so the shutdown hooks settle the app status and stop the services.
package driven.example;

import cascading.CascadingException;
import cascading.flow.Flow;
import cascading.flow.FlowNode;
import cascading.flow.hadoop.HadoopFlowStep;
import cascading.flow.planner.PlannerInfo;
import cascading.flow.planner.PlatformInfo;
import cascading.flow.planner.graph.ElementGraph;
import cascading.flow.planner.graph.FlowElementGraph;
import cascading.management.DocumentService;
import cascading.management.annotation.Property;
import cascading.management.annotation.PropertyDescription;
import cascading.management.annotation.PropertyOrder;
import cascading.management.annotation.PropertyRegexSanitizer;
import cascading.management.annotation.Visibility;
import cascading.management.state.ClientState;
import cascading.operation.Aggregator;
import cascading.operation.BaseOperation;
import cascading.operation.Function;
import cascading.pipe.Each;
import cascading.pipe.Every;
import cascading.pipe.GroupBy;
import cascading.pipe.Pipe;
import cascading.property.AppProps;
import cascading.property.PropertyUtil;
import cascading.scheme.Scheme;
import cascading.stats.CascadingStats.Status;
import cascading.stats.FlowNodeStats;
import cascading.stats.FlowSliceStats.FlowSliceAttempt;
import cascading.stats.FlowStats;
import cascading.stats.hadoop.HadoopSliceStats;
import cascading.stats.hadoop.HadoopStepStats;
import cascading.tap.hadoop.Hfs;
import cascading.tuple.Fields;
import cascading.util.ShutdownUtil;
import cascading.util.Util;

import driven.management.rest.DrivenDocumentService;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.util.VersionInfo;

public class ExampleApp
  {
  static final String USAGE = "Usage: ExampleApp <hosts> [--cascading2] [--flows=ok,failed,...]";
  static final String SLICE_COUNTERS = "cascading.flow.SliceCounters";
  static final String FS_COUNTERS = "org.apache.hadoop.mapreduce.FileSystemCounter";
  /** The input files the example writes, one map task each. */
  static final String[] INPUT = {"the quick brown fox\njumps over the lazy dog\n", "the dog sleeps\n"};

  /** Splits lines into words; its delimiter is a public @Property. */
  public static class Split extends BaseOperation<Void> implements Function
    {
    private final String delimiter;

    public Split( String delimiter )
      {
      super( new Fields( "word" ) );
      this.delimiter = delimiter;
      }

    @Property(name = "delimiter", visibility = Visibility.PUBLIC)
    @PropertyDescription("regex the lines are split by")
    public String getDelimiter()
      {
      return delimiter;
      }
    }

  /** Counts the tuples of each group. */
  public static class Count extends BaseOperation<Void> implements Aggregator
    {
    public Count()
      {
      super( new Fields( "count" ) );
      }
    }

  /**
   * The report, also published at a URL whose password is masked for every viewer. An Hfs, as a
   * local FileTap cannot take the Hadoop flow's JobConf.
   */
  @PropertyOrder({"url", "identifier"})
  public static class ReportTap extends Hfs
    {
    public ReportTap( String path )
      {
      super( new Scheme<JobConf>( new Fields( "word", "count" ), new Fields( "word", "count" ) ), path );
      }

    @Property(name = "url", visibility = Visibility.PRIVATE)
    @PropertyDescription("where the report is published")
    @PropertyRegexSanitizer("(?<=:)[^:/@]+(?=@)")
    public String getURL()
      {
      return "ftp://reports:secret@localhost/" + new File( getIdentifier() ).getName();
      }
    }

  public static void main( String[] args ) throws Exception
    {
    String hosts = null;
    boolean cascading2 = false;
    List<String> flows = Arrays.asList( "ok" );

    for( String arg : args )
      {
      if( arg.equals( "--cascading2" ) )
        cascading2 = true;
      else if( arg.startsWith( "--flows=" ) && arg.length() > "--flows=".length() )
        flows = Arrays.asList( arg.substring( "--flows=".length() ).split( "," ) );
      else if( hosts == null && !arg.startsWith( "--" ) )
        hosts = arg;
      else
        hosts = ""; // an unknown option or a second host argument
      }

    if( hosts == null || hosts.isEmpty() || !flows.stream().allMatch( flow -> flow.equals( "ok" ) || flow.equals( "failed" ) ) )
      {
      System.err.println( USAGE );
      System.exit( 1 );
      }

    // 1. the properties, with the plug-in configured by its own calls
    Map<Object, Object> properties = new HashMap<>();
    AppProps.setApplicationName( properties, "example" );
    AppProps.setApplicationID( properties, Util.createID( UUID.randomUUID().toString() ) );
    AppProps.setApplicationVersion( properties, "1.0" );

    for( String key : System.getProperties().stringPropertyNames() )
      {
      if( key.startsWith( "cascading." ) )
        properties.put( key, System.getProperty( key ) );
      }

    DrivenDocumentService.configure( properties, hosts );

    if( cascading2 )
      driven.management.cascading2.state.DrivenClientState.configure( properties );
    else
      driven.management.cascading3.state.DrivenClientState.configure( properties );

    // 2. the services, loaded by class name as the host does
    String prefix = cascading2 ? "cascading" : "cascading3";
    DocumentService documentService = newInstance( properties, prefix + ".management.document.service.classname" );
    documentService.setProperties( properties );
    documentService.startService();

    ClientState clientState = newInstance( properties, prefix + ".management.state.service.classname" );
    clientState.setProperties( properties );
    clientState.setDocumentService( documentService );

    // 3. the host stops its services after the consumers' hooks
    ShutdownUtil.addHook( new ShutdownUtil.Hook()
      {
      @Override
      public Priority priority()
        {
        return Priority.SERVICE_PROVIDER;
        }

      @Override
      public void execute()
        {
        documentService.stopService();
        }
      } );

    // 4. the flows
    File input = Files.createTempDirectory( "example-input" ).toFile();
    File output = Files.createTempDirectory( "example-output" ).toFile();
    input.deleteOnExit();
    output.deleteOnExit();

    for( int i = 0; i < INPUT.length; i++ )
      {
      File part = new File( input, String.format( "part-%05d", i ) );
      Files.write( part.toPath(), INPUT[ i ].getBytes( StandardCharsets.UTF_8 ) );
      part.deleteOnExit();
      }

    for( int i = 0; i < flows.size(); i++ )
      runFlow( properties, clientState, cascading2, "wordcount-" + ( i + 1 ), flows.get( i ).equals( "ok" ), input, output );

    // 5. main returns: the JVM exits and the shutdown hooks run
    }

  static <T> T newInstance( Map<Object, Object> properties, String key ) throws ReflectiveOperationException
    {
    String className = PropertyUtil.getProperty( properties, key );

    return (T) Thread.currentThread().getContextClassLoader().loadClass( className ).getDeclaredConstructor().newInstance();
    }

  static void runFlow( Map<Object, Object> properties, ClientState clientState, boolean cascading2, String name, boolean succeeds, File input, File output ) throws IOException
    {
    JobConf jobConf = new JobConf();
    jobConf.setNumReduceTasks( 1 );

    Flow<JobConf> flow = new Flow<>( name, properties, jobConf, new PlatformInfo( "hadoop", "Apache", VersionInfo.getVersion() ), clientState );
    flow.setPlannerInfo( new PlannerInfo( "HadoopPlanner", "hadoop", "MapReduceHadoopRuleRegistry" ) );

    Hfs source = new Hfs( new Scheme<JobConf>( new Fields( "line" ), new Fields( "line" ) ), input.toURI().toString() );
    ReportTap sink = new ReportTap( new File( output, name ).toURI().toString() );
    Pipe head = new Pipe( "words" );
    Each each = new Each( head, new Fields( "line" ), new Split( "\\s+" ), Fields.RESULTS );
    GroupBy groupBy = new GroupBy( each, new Fields( "word" ) );
    Every every = new Every( groupBy, new Fields( "word" ), new Count(), Fields.ALL );

    flow.addSource( "words", source );
    flow.addSink( "words", sink );
    FlowElementGraph graph = flow.connect( every );

    // one Hadoop job: the map node up to the GroupBy, the reduce node from it
    HadoopFlowStep step = new HadoopFlowStep( flow, "(1/1) " + name, new JobConf( jobConf ), new ElementGraph( graph, source, head, each, groupBy, every, sink ) );
    FlowNode mapNode = new FlowNode( step, "map", new ElementGraph( graph, source, head, each, groupBy ) );
    FlowNode reduceNode = new FlowNode( step, "reduce", new ElementGraph( graph, groupBy, every, sink ) );

    FlowStats flowStats = flow.getFlowStats();
    HadoopStepStats stepStats = (HadoopStepStats) step.getFlowStepStats();

    flowStats.recordInfo();
    flowStats.markPending();
    stepStats.recordInfo();
    stepStats.markPending();
    flowStats.markStarted();
    flowStats.markSubmitted();
    stepStats.markStarted();
    stepStats.markSubmitted();
    flowStats.markRunning();
    stepStats.markRunning();

    // the map tasks read the input files; the reduce task counts the words
    Map<String, Integer> counts = new TreeMap<>();
    long[][] mapCounters = new long[ INPUT.length ][];

    for( int i = 0; i < INPUT.length; i++ )
      {
      String[] words = INPUT[ i ].trim().split( "\\s+" );

      for( String word : words )
        counts.merge( word, 1, Integer::sum );

      mapCounters[ i ] = new long[]{INPUT[ i ].split( "\n" ).length, words.length, INPUT[ i ].getBytes( StandardCharsets.UTF_8 ).length};
      }

    long outputBytes = 0;

    for( Map.Entry<String, Integer> entry : counts.entrySet() )
      outputBytes += ( entry.getKey() + "\t" + entry.getValue() + "\n" ).length();

    long[][] reduceCounters = {{counts.values().stream().mapToInt( Integer::intValue ).sum(), counts.size(), outputBytes}};

    CascadingException cause = succeeds ? null : new CascadingException( "reduce task failed in flow: " + name );

    // the job lists all its tasks once it runs, the reduce tasks waiting for the map tasks
    HadoopSliceStats[] mapSlices = addSlices( mapNode, HadoopSliceStats.Kind.MAPPER, mapCounters.length );
    HadoopSliceStats[] reduceSlices = addSlices( reduceNode, HadoopSliceStats.Kind.REDUCER, reduceCounters.length );

    runNode( mapNode, mapSlices, stepStats, cascading2, mapCounters, null );
    runNode( reduceNode, reduceSlices, stepStats, cascading2, reduceCounters, cause );

    if( cause == null )
      {
      stepStats.markSuccessful();
      flowStats.markSuccessful();
      }
    else
      {
      stepStats.markFailed( cause );
      flowStats.markFailed( cause );
      }
    }

  static HadoopSliceStats[] addSlices( FlowNode node, HadoopSliceStats.Kind kind, int count )
    {
    HadoopSliceStats[] slices = new HadoopSliceStats[ count ];

    for( int i = 0; i < count; i++ )
      {
      slices[ i ] = new HadoopSliceStats( node.getFlowNodeStats(), kind, i );
      slices[ i ].setProcessStatus( "PENDING" );
      node.getFlowNodeStats().addSliceStats( slices[ i ] );
      }

    return slices;
    }

  /** Runs the node's tasks, one per row of counters (tuples read, tuples written, bytes); the last fails when a cause is given. */
  static void runNode( FlowNode node, HadoopSliceStats[] slices, HadoopStepStats stepStats, boolean cascading2, long[][] counters, Throwable cause )
    {
    FlowNodeStats nodeStats = node.getFlowNodeStats();
    long start = System.currentTimeMillis();

    for( int i = 0; i < slices.length; i++ )
      {
      slices[ i ].setStatus( Status.RUNNING );
      slices[ i ].setProcessStatus( "RUNNING" );
      slices[ i ].setProcessStartTime( start );
      slices[ i ].setProcessProgress( 0.5f );
      }

    // a Cascading 2 host knows no nodes: it reports the step, whose tasks are its slices
    if( cascading2 )
      {
      stepStats.recordStats();
      }
    else
      {
      nodeStats.recordInfo();
      nodeStats.markPending();
      nodeStats.markStartedThenRunning();
      }

    for( int i = 0; i < slices.length; i++ )
      {
      HadoopSliceStats slice = slices[ i ];
      boolean fails = cause != null && i == slices.length - 1;
      long finish = System.currentTimeMillis();

      slice.setCounterValue( SLICE_COUNTERS, "Tuples_Read", counters[ i ][ 0 ] );
      slice.setCounterValue( SLICE_COUNTERS, "Tuples_Written", counters[ i ][ 1 ] );
      slice.setCounterValue( FS_COUNTERS, slice.getKind() == HadoopSliceStats.Kind.MAPPER ? "FILE_BYTES_READ" : "FILE_BYTES_WRITTEN", counters[ i ][ 2 ] );

      // a failed task was tried twice
      for( int attempt = 0; attempt < ( fails ? 2 : 1 ); attempt++ )
        slice.addAttempt( new FlowSliceAttempt( slice.getKind().ordinal() * 100 + i * 10 + attempt, finish - start, fails ? Status.FAILED : Status.SUCCESSFUL, fails ? "FAILED" : "SUCCEEDED", stepStats.getStatusURL() ) );

      if( fails )
        slice.setDiagnostics( cause.getMessage() );

      slice.setProcessProgress( 1f );
      slice.setProcessFinishTime( finish );
      slice.setProcessStatus( fails ? "FAILED" : "SUCCEEDED" );
      slice.setStatus( fails ? Status.FAILED : Status.SUCCESSFUL );
      }

    if( cascading2 )
      stepStats.recordStats();
    else if( cause == null )
      nodeStats.markSuccessful();
    else
      nodeStats.markFailed( cause );
    }
  }
