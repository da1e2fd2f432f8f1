package driven.management.archive;

import driven.com.fasterxml.jackson.databind.ObjectMapper;
import driven.management.rest.PutItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Appends every recorded item, one JSON line each and in the order recorded, to a file in the
 * archive folder. Each line is flushed at once, so the file holds what was recorded even if the
 * JVM ends without close().
 */
public class Recorder
  {
  private final ObjectMapper objectMapper = new ObjectMapper();
  private final File file;
  private Writer writer;

  public Recorder( File dir, String fileName ) throws IOException
    {
    this.file = new File( dir, fileName );
    this.writer = new OutputStreamWriter( new FileOutputStream( file, true ), StandardCharsets.UTF_8 );
    }

  public synchronized void record( PutItem putItem ) throws IOException
    {
    if( writer == null )
      throw new IOException( "recorder is closed: " + file );

    writer.write( objectMapper.writeValueAsString( putItem ) );
    writer.write( '\n' );
    writer.flush();
    }

  public synchronized void close() throws IOException
    {
    if( writer == null )
      return;

    try
      {
      writer.close();
      }
    finally
      {
      writer = null;
      }
    }
  }
