/*
 * Builds tap documents through the Cascading 3 info factory and checks what they report. A local
 * FileTap gets its size and modified time from the file written beforehand. An Hfs directory
 * reports no total size unless the tap-metadata system property is set while the document is
 * created; with it set, the total and a list of part entries appear, and the latter are read back
 * from the JSON serialization.
 */
package driven.management.cascading.info;

import cascading.scheme.Scheme;
import cascading.tap.hadoop.Hfs;
import cascading.tap.local.FileTap;
import cascading.tuple.Fields;
import driven.com.fasterxml.jackson.databind.ObjectMapper;
import driven.management.cascading3.info.Cascading3InfoFactory;
import driven.management.cascading3.json.Cascading3JsonSerialization;
import driven.management.meta.ProcessType;
import driven.management.meta.TapKind;
import driven.management.protocol.ProtocolConfigProvider;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.hadoop.mapred.JobConf;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

/** Tap documents describe local files from the file, and Hfs paths, with their parts, from Hadoop's file system. */
public class TapInfoTest
  {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  Cascading3InfoFactory factory = new Cascading3InfoFactory();

  @Test
  public void fileAndHfsTaps() throws Exception
    {
    File file = folder.newFile( "out.txt" );
    // Five bytes, so the size asserted next is 5.
    Files.writeString( file.toPath(), "12345" );
    TapInfo fileInfo = factory.createTapInfo( "app", "out", new FileTap( new Scheme<>( Fields.ALL, Fields.ALL ), file.getPath() ), new Properties(), TapKind.SINK, "flow", ProcessType.flow, null );
    assertEquals( Long.valueOf( 5 ), fileInfo.getSize() );
    assertEquals( Long.valueOf( file.lastModified() ), fileInfo.getModifiedTime() );

    File dir = folder.newFolder( "in" );
    Files.writeString( new File( dir, "part-0" ).toPath(), "abc" );
    Files.writeString( new File( dir, "part-1" ).toPath(), "defg" );
    // Written but not counted: the expected total is 3 + 4 = 7 bytes, and only the two part files
    // are listed.
    Files.writeString( new File( dir, "_SUCCESS" ).toPath(), "hidden" );
    Hfs hfs = new Hfs( new Scheme<>( Fields.ALL, Fields.ALL ), dir.getPath() );

    // Without the system property the total size stays null.
    assertNull( hfsInfo( hfs ).getTotalSize() );

    System.setProperty( TapInfo.DOCUMENT_SERVICE_SERIALIZE_ENABLE_TAP_METADATA, "true" );
    TapInfo info;
    try
      {
      info = hfsInfo( hfs );
      }
    finally
      {
      // Cleared in finally so the property cannot leak into later tests, even when creation
      // throws.
      System.clearProperty( TapInfo.DOCUMENT_SERVICE_SERIALIZE_ENABLE_TAP_METADATA );
      }

    assertEquals( Long.valueOf( 7 ), info.getTotalSize() );

    String json = new Cascading3JsonSerialization( new ProtocolConfigProvider(), false ).write( info );
    List<Map<String, Object>> parts = (List) new ObjectMapper().readValue( json, Map.class ).get( "parts" );
    assertEquals( 2, parts.size() );
    assertTrue( parts.get( 0 ).get( "id" ).toString().endsWith( "/in/part-0" ) );
    // The second part is part-1, which holds "defg", four bytes; part-0 comes first, as the id
    // check above shows.
    assertEquals( 4, parts.get( 1 ).get( "size" ) );
    }

  TapInfo hfsInfo( Hfs hfs )
    {
    return factory.createTapInfo( "app", "in", hfs, new JobConf(), TapKind.SOURCE, "flow", ProcessType.flow, null );
    }
  }
