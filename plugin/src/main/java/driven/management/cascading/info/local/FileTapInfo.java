package driven.management.cascading.info.local;

import driven.management.cascading.info.TapInfo;
import driven.management.cascading.info.TapInfoParam;

import java.io.File;
import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TapInfo of a local FileTap: the size and modified time of its file, read when built. A missing
 * file leaves both unset.
 */
public class FileTapInfo extends TapInfo<Object>
  {
  private static final Logger LOG = LoggerFactory.getLogger( FileTapInfo.class );

  public FileTapInfo( TapInfoParam<Object> tapInfoParam )
    {
    super( tapInfoParam );
    }

  @Override
  public TapInfo<Object> build()
    {
    try
      {
      File file = toFile( tap.getIdentifier() );

      if( file == null || !file.exists() )
        return this;

      size = sizeOf( file );
      modifiedTime = file.lastModified();
      }
    catch( RuntimeException exception )
      {
      LOG.debug( "unable to read file of tap: {}", getID(), exception );
      }

    return this;
    }

  /**
   * Accepts a plain path or a file: URI.
   */
  static File toFile( String identifier )
    {
    if( identifier == null )
      return null;

    if( identifier.startsWith( "file:" ) )
      return new File( URI.create( identifier ) );

    return new File( identifier ).getAbsoluteFile();
    }

  /**
   * A directory's size is the size of all the files below it.
   */
  private static long sizeOf( File file )
    {
    if( !file.isDirectory() )
      return file.length();

    long total = 0;
    File[] files = file.listFiles();

    if( files == null )
      return total;

    for( File child : files )
      total += sizeOf( child );

    return total;
    }
  }
