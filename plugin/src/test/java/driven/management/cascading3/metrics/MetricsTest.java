/*
 * Tests MetricAliases and DerivedMetrics. MetricAliases maps a counter group and name to a short
 * metric name, using a default resource or a file named by the driven.metric.aliases system
 * property. DerivedMetrics rolls slice stats up into slice counts by kind, retries, run time and
 * parallelism. The slice helper hangs slices on the fixture flow's two nodes, and the test then
 * reads them back at node and at flow level.
 */
package driven.management.cascading3.metrics;

import cascading.flow.FlowNode;
import cascading.stats.CascadingStats;
import cascading.stats.FlowSliceStats;

import driven.management.cascading3.StandInFlow;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

public class MetricsTest
  {
  /**
   * Passed as the slice kind. The numbers below show SPLIT also counting as a mapper, PARTITIONED
   * as a reducer, and OTHER only as a slice.
   */
  enum Kind
    {
      MAPPER, SPLIT, REDUCER, PARTITIONED, OTHER
    }

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /** Aliases from the default resource, whole-name globs; the override file replaces an alias. */
  @Test
  public void aliases() throws Exception
    {
    MetricAliases aliases = new MetricAliases();

    assertEquals( "tuplesRead", aliases.resolve( "cascading.flow.SliceCounters", "Tuples_Read" ) );
    assertEquals( "tuplesWritten", aliases.resolve( "cascading.flow.SliceCounters", "Tuples_Written" ) );
    assertEquals( "bytesRead", aliases.resolve( "org.apache.hadoop.mapreduce.FileSystemCounter", "HDFS_BYTES_READ" ) );
    assertEquals( "bytesWritten", aliases.resolve( "FileSystemCounters", "FILE_BYTES_WRITTEN" ) );
    assertEquals( "tuplesSpilled", aliases.resolve( "org.apache.hadoop.mapreduce.TaskCounter", "SPILLED_RECORDS" ) );
    // A glob must match the whole name, so an extra suffix fails; a null group resolves to
    // nothing.
    assertNull( aliases.resolve( "cascading.flow.SliceCounters", "Tuples_Read_Twice" ) );
    assertNull( aliases.resolve( null, "Tuples_Read" ) );

    File file = folder.newFile( "aliases.properties" );
    // The override gives tuplesRead two globs joined by | and maps records to a pattern with one ?
    // wildcard.
    Files.write( file.toPath(), "# mine\ntuplesRead=my.Group.*|*BYTES_READ\nrecords=x.?\n".getBytes() );

    try
      {
      System.setProperty( "driven.metric.aliases", file.getPath() );
      aliases = new MetricAliases();
      // The file replaces the default tuplesRead patterns, so the default counter no longer
      // resolves to it.
      assertNull( aliases.resolve( "cascading.flow.SliceCounters", "Tuples_Read" ) );
      assertEquals( "tuplesRead", aliases.resolve( "my.Group", "anything" ) );
      // a replaced alias is tried after the others
      assertEquals( "bytesRead", aliases.resolve( "FileSystemCounters", "FILE_BYTES_READ" ) );
      assertEquals( "records", aliases.resolve( "x", "y" ) );
      // Patterns are matched against group, a dot, then name: x.y fits x.? while x.yy has one
      // character too many.
      assertNull( aliases.resolve( "x", "yy" ) );
      // Aliases the file does not name keep their default patterns.
      assertEquals( "tuplesWritten", aliases.resolve( "cascading.flow.SliceCounters", "Tuples_Written" ) );

      // an unreadable override leaves the defaults
      System.setProperty( "driven.metric.aliases", new File( folder.getRoot(), "missing" ).getPath() );
      // A file that cannot be read is passed over, and the default patterns stay in force.
      assertEquals( "tuplesRead", new MetricAliases().resolve( "cascading.flow.SliceCounters", "Tuples_Read" ) );
      }
    finally
      {
      // Cleared in finally so the property does not leak into later tests in the same JVM.
      System.clearProperty( "driven.metric.aliases" );
      }
    }

  /** Slice counts by kind, retries and run time roll up from slices to nodes, steps and the flow. */
  @Test
  public void derivedRollUp() throws Exception
    {
    StandInFlow stand = new StandInFlow( null );

    // Arguments after the kind are start ms, finish ms and attempt count; node1 gets run times of
    // 3000, 1000 and 0.
    slice( stand.node1, Kind.MAPPER, 1000, 4000, 2 );
    slice( stand.node1, Kind.SPLIT, 2000, 3000, 1 );
    slice( stand.node1, Kind.OTHER, 0, 0, 0 );
    slice( stand.node2, Kind.REDUCER, 1000, 2000, 1 );
    slice( stand.node2, Kind.PARTITIONED, 1000, 1500, 1 );

    // Node1 totals: 3 slices, mappers 2 (MAPPER plus SPLIT), 2+1+0 = 3 retries, and 3000+1000+0 =
    // 4000 ms of run time. It has no reducer kinds, so those counts are null rather than zero.
    DerivedMetrics node = new DerivedMetrics( stand.node1.getFlowNodeStats() );
    assertEquals( (Long) 3L, node.countSlices );
    assertEquals( (Long) 2L, node.countMappers );
    assertEquals( (Long) 1L, node.countSplits );
    assertNull( node.countReducers );
    assertNull( node.countPartitions );
    assertEquals( (Long) 3L, node.taskRetries );
    assertEquals( (Long) 4000L, node.totalSliceRunTime );
    assertNull( node.effectiveParallelism ); // node never started

    CascadingStats flowStats = stand.flow.getFlowStats();
    // Marking the flow started then successful gives it a duration. The sleep keeps that duration
    // from being zero, since it is the divisor for parallelism.
    flowStats.markStarted();
    Thread.sleep( 5 );
    flowStats.markSuccessful();

    DerivedMetrics flow = new DerivedMetrics( stand.flow.getFlowStats() );
    // The flow adds node2's two slices: 3+2 slices, 3+1+1 retries, and run time 4000+1000+500 =
    // 5500 ms. Reducers are 2 (REDUCER plus PARTITIONED) and partitions 1.
    assertEquals( (Long) 5L, flow.countSlices );
    assertEquals( (Long) 2L, flow.countMappers );
    assertEquals( (Long) 1L, flow.countSplits );
    assertEquals( (Long) 2L, flow.countReducers );
    assertEquals( (Long) 1L, flow.countPartitions );
    assertEquals( (Long) 5L, flow.taskRetries );
    assertEquals( (Long) 5500L, flow.totalSliceRunTime );
    // Parallelism is summed slice run time over flow duration; for example, 5500 ms over a 6 ms
    // flow gives about 917.
    assertEquals( 5500.0 / flowStats.getCurrentDuration(), flow.effectiveParallelism, 1e-9 );

    // a running slice is measured up to now
    FlowSliceStats running = new FlowSliceStats( "r", Kind.MAPPER, "job", "task" );
    running.setProcessStartTime( System.currentTimeMillis() - 60000 );
    assertTrue( new DerivedMetrics( running ).totalSliceRunTime >= 60000 );
    }

  private static void slice( FlowNode node, Kind kind, long start, long finish, int attempts )
    {
    // The id joins the node id and the kind, so each node and kind pair gets its own slice.
    FlowSliceStats slice = new FlowSliceStats( node.getID() + kind, kind, "job", "task-" + kind );
    slice.setProcessStartTime( start );
    slice.setProcessFinishTime( finish );

    // One FlowSliceAttempt per attempt. The expected retry totals above equal the sum of these
    // attempt counts.
    for( int i = 0; i < attempts; i++ )
      slice.addAttempt( new FlowSliceStats.FlowSliceAttempt( i, 10, CascadingStats.Status.SUCCESSFUL, "done", null ) );

    node.getFlowNodeStats().addSliceStats( slice );
    }
  }
