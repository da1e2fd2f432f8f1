package driven.management.scope;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import org.junit.Test;

import static org.junit.Assert.*;

public class ScopeMetaTest
  {
  /** Each attribute fills the public field of its name, inherited fields too; counters pass through. */
  @Test
  public void buildFromAttributes()
    {
    Map<String, Object> map = new HashMap<>();
    map.put( "command", "wordcount" );
    map.put( "childCount", 3 );
    map.put( "osName", "Linux" );
    map.put( "tuplesRead", 42L );
    map.put( "failedCause", null );
    map.put( "counters.cascading.flow.SliceCounters.Tuples_Read", 42L );
    map.put( "domainTags.team", "data" );

    AppMeta app = new AppMeta( map );
    assertEquals( "wordcount", app.command );
    assertEquals( 3, app.childCount );
    assertEquals( "Linux", app.osName );
    assertEquals( 42L, app.tuplesRead );
    assertNull( app.failedCause );
    assertNull( app.counters );

    map.clear();
    map.put( "version", "1.0" );
    map.put( "counters.group.name", 7L );
    assertEquals( "1.0", new FlowMeta( map ).version );
    }

  /** An unknown or non-public attribute, a null where none is allowed and a value of the wrong type are refused by name. */
  @Test
  public void refusals()
    {
    refused( AppMeta::new, "noSuchThing", "x" );
    refused( AppMeta::new, "pid", 1 );
    refused( AppMeta::new, "command", null );
    refused( AppMeta::new, "childCount", "three" );
    refused( FlowMeta::new, "domainTags.team", "data" );
    refused( FlowMeta::new, "sources", null );
    }

  private static void refused( Function<Map, ScopeMeta> meta, String name, Object value )
    {
    Map<String, Object> map = new HashMap<>();
    map.put( name, value );

    try
      {
      meta.apply( map );
      fail( "accepted " + name );
      }
    catch( IllegalArgumentException exception )
      {
      assertTrue( exception.getMessage(), exception.getMessage().contains( name ) );
      }
    }
  }
