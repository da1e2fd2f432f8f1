// Stand-in for Cascading's Hfs: only the members the plug-in and the example call.
package cascading.tap.hadoop;

import cascading.CascadingException;
import cascading.scheme.Scheme;
import cascading.tap.Tap;

import java.io.IOException;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapred.JobConf;

/** A tap on a path of a Hadoop file system (HDFS, or the local one for "file:" paths). */
public class Hfs extends Tap<JobConf>
  {
  private final Path path;

  public Hfs( Scheme<JobConf> scheme, String path )
    {
    this( scheme, path, false );
    }

  public Hfs( Scheme<JobConf> scheme, String path, boolean temporary )
    {
    super( scheme, temporary );
    this.path = new Path( path );
    }

  @Override
  public String getIdentifier()
    {
    return path.toString();
    }

  /** The path qualified by its file system, e.g. "file:/tmp/out" or "hdfs://namenode:8020/out". */
  @Override
  public String getFullIdentifier( JobConf conf )
    {
    try
      {
      JobConf jobConf = conf == null ? new JobConf() : conf;

      return path.getFileSystem( jobConf ).makeQualified( path ).toString();
      }
    catch( IOException exception )
      {
      throw new CascadingException( "unable to qualify path: " + path, exception );
      }
    }
  }
