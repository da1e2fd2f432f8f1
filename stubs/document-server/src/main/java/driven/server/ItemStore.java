// Stand-in for the document server: keeps received items as JSON lines, one file per application.
package driven.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes each item, as received, as one JSON line into {@code <folder>/<app id>.jsonl}.
 * <p>
 * The app id of an item is found by this rule, in order:
 * <ol>
 * <li>an app document (scopeType naming an AppInfo or AppStats class) is its own app: its key;</li>
 * <li>the app already found for an item with the same key (info and stats of one process share
 * their key);</li>
 * <li>the app found for the item whose key is this item's parentId (a flow's parent is its app, a
 * step's its flow, and so on);</li>
 * <li>a top-level "appId" text field of the item's value document (error messages carry one).</li>
 * </ol>
 * The items of one request are resolved together, whatever their order; what is learned is kept
 * for later requests. Items with no app id go to {@code unknown.jsonl}. Characters of the app id
 * other than letters, digits, '.', '_' and '-' become '_' in the file name.
 */
public class ItemStore
  {
  public static final String UNKNOWN_APP = "unknown";
  public static final String FILE_SUFFIX = ".jsonl";

  private final File folder;
  private final ObjectMapper mapper;
  private final Map<String, String> appOfKey = new HashMap<>();

  public ItemStore( File folder, ObjectMapper mapper )
    {
    this.folder = folder;
    this.mapper = mapper;
    }

  public File getFolder()
    {
    return folder;
    }

  public static String fileName( String appId )
    {
    return appId.replaceAll( "[^A-Za-z0-9._-]", "_" ) + FILE_SUFFIX;
    }

  public File getFile( String appId )
    {
    return new File( folder, fileName( appId ) );
    }

  /**
   * Stores the items and returns the keys of the stored items, in request order.
   */
  public synchronized List<String> store( List<JsonNode> items ) throws IOException
    {
    String[] apps = new String[ items.size() ];
    boolean progress = true;

    while( progress )
      {
      progress = false;

      for( int i = 0; i < items.size(); i++ )
        {
        if( apps[ i ] != null )
          continue;

        apps[ i ] = resolveApp( items.get( i ) );

        if( apps[ i ] != null )
          {
          String key = text( items.get( i ), "key" );

          if( key != null )
            appOfKey.put( key, apps[ i ] );

          progress = true;
          }
        }
      }

    Map<String, StringBuilder> linesByApp = new LinkedHashMap<>();
    List<String> keys = new ArrayList<>();

    for( int i = 0; i < items.size(); i++ )
      {
      String app = apps[ i ] != null ? apps[ i ] : UNKNOWN_APP;

      linesByApp.computeIfAbsent( app, k -> new StringBuilder() )
        .append( mapper.writeValueAsString( items.get( i ) ) )
        .append( '\n' );

      String key = text( items.get( i ), "key" );

      if( key != null )
        keys.add( key );
      }

    Files.createDirectories( folder.toPath() );

    for( Map.Entry<String, StringBuilder> entry : linesByApp.entrySet() )
      {
      try( Writer writer = Files.newBufferedWriter( getFile( entry.getKey() ).toPath(), StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND ) )
        {
        writer.write( entry.getValue().toString() );
        }
      }

    return keys;
    }

  private String resolveApp( JsonNode item )
    {
    String key = text( item, "key" );
    String parentId = text( item, "parentId" );
    String scopeType = text( item, "scopeType" );

    if( key != null && scopeType != null && ( scopeType.endsWith( ".AppInfo" ) || scopeType.endsWith( ".AppStats" ) ) )
      return key;

    if( key != null && appOfKey.containsKey( key ) )
      return appOfKey.get( key );

    if( parentId != null && appOfKey.containsKey( parentId ) )
      return appOfKey.get( parentId );

    return appIdOfValue( text( item, "value" ) );
    }

  private String appIdOfValue( String value )
    {
    if( value == null )
      return null;

    try
      {
      JsonNode document = mapper.readTree( value );

      return document != null && document.isObject() ? text( document, "appId" ) : null;
      }
    catch( IOException exception )
      {
      return null;
      }
    }

  private static String text( JsonNode node, String field )
    {
    JsonNode value = node.get( field );

    if( value == null || !value.isTextual() || value.asText().isEmpty() )
      return null;

    return value.asText();
    }

  /**
   * The stored lines of one app, empty when none.
   */
  public synchronized List<String> readLines( String appId ) throws IOException
    {
    File file = getFile( appId );

    if( !file.exists() )
      return new ArrayList<>();

    List<String> lines = new ArrayList<>();

    for( String line : Files.readAllLines( file.toPath(), StandardCharsets.UTF_8 ) )
      {
      if( !line.isEmpty() )
        lines.add( line );
      }

    return lines;
    }

  /**
   * The app ids that have a file, from the file names.
   */
  public synchronized List<String> getAppIds()
    {
    List<String> appIds = new ArrayList<>();
    File[] files = folder.listFiles( ( dir, name ) -> name.endsWith( FILE_SUFFIX ) );

    if( files != null )
      {
      for( File file : files )
        appIds.add( file.getName().substring( 0, file.getName().length() - FILE_SUFFIX.length() ) );
      }

    return appIds;
    }
  }
