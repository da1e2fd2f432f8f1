// Stand-in for Cascading's FileTap: only the members the plug-in and the example call.
package cascading.tap.local;

import cascading.scheme.Scheme;
import cascading.tap.Tap;

import java.io.File;
import java.util.Properties;

/** A tap on a file of the local file system. */
public class FileTap extends Tap<Properties>
  {
  private final String path;

  public FileTap( Scheme<Properties> scheme, String path )
    {
    super( scheme, false );
    this.path = path;
    }

  @Override
  public String getIdentifier()
    {
    return path;
    }

  /** The absolute path of the file. */
  @Override
  public String getFullIdentifier( Properties conf )
    {
    return new File( path ).getAbsolutePath();
    }
  }
