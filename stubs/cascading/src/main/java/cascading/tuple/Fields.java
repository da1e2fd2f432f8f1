// Stand-in for Cascading's Fields: only the members the plug-in and the example call.
package cascading.tuple;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Field names, or one of the field sets (ALL, ARGS, RESULTS, UNKNOWN, NONE). Written as JSON
 * through its getters: {"kind": "DECLARED", "names": ["word"]}.
 */
public class Fields
  {
  public static final Fields ALL = new Fields( "ALL", true );
  public static final Fields ARGS = new Fields( "ARGS", true );
  public static final Fields RESULTS = new Fields( "RESULTS", true );
  public static final Fields UNKNOWN = new Fields( "UNKNOWN", true );
  public static final Fields NONE = new Fields( "NONE", true );

  private static final String DECLARED = "DECLARED";

  private final String kind;
  private final String[] names;

  private Fields( String kind, boolean isSet )
    {
    this.kind = kind;
    this.names = new String[ 0 ];
    }

  public Fields( String... names )
    {
    this.kind = DECLARED;
    this.names = names.clone();
    }

  public String getKind()
    {
    return kind;
    }

  public String[] getNames()
    {
    return names.clone();
    }

  /** These names followed by the other's names; field sets have no names to add. */
  public Fields append( Fields other )
    {
    List<String> all = new ArrayList<>( Arrays.asList( names ) );
    all.addAll( Arrays.asList( other.names ) );

    return new Fields( all.toArray( new String[ 0 ] ) );
    }

  @Override
  public String toString()
    {
    return DECLARED.equals( kind ) ? String.join( ", ", names ) : kind;
    }
  }
