// Stand-in for the document server: its verdict on the messaging protocol version of a request.
package driven.server;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Answers "accepted", "tolerated" or "rejected" for a protocol version. An exact match in the
 * accepted versions, then in the tolerated versions, decides first; then "*" (any version) in the
 * accepted, then in the tolerated versions; anything else is rejected. A request without a version
 * matches only "*".
 */
public class ProtocolVerdict
  {
  public static final String ANY = "*";
  public static final String ACCEPTED = "accepted";
  public static final String TOLERATED = "tolerated";
  public static final String REJECTED = "rejected";

  private final Set<String> accepted;
  private final Set<String> tolerated;

  /**
   * @param accepted  versions accepted; null for any
   * @param tolerated versions only tolerated; null for none
   */
  public ProtocolVerdict( Collection<String> accepted, Collection<String> tolerated )
    {
    this.accepted = accepted == null ? Collections.singleton( ANY ) : clean( accepted );
    this.tolerated = tolerated == null ? Collections.<String>emptySet() : clean( tolerated );
    }

  /**
   * Parses a version list argument: comma separated versions, "*" for any, "-" or blank for none.
   */
  public static Set<String> parse( String argument )
    {
    if( argument == null || argument.trim().isEmpty() || argument.trim().equals( "-" ) )
      return Collections.emptySet();

    return clean( Arrays.asList( argument.split( "," ) ) );
    }

  private static Set<String> clean( Collection<String> versions )
    {
    Set<String> result = new LinkedHashSet<>();

    for( String version : versions )
      {
      if( version != null && !version.trim().isEmpty() )
        result.add( version.trim() );
      }

    return Collections.unmodifiableSet( result );
    }

  public String verdictFor( String version )
    {
    if( version != null )
      {
      version = version.trim();

      if( accepted.contains( version ) )
        return ACCEPTED;

      if( tolerated.contains( version ) )
        return TOLERATED;
      }

    if( accepted.contains( ANY ) )
      return ACCEPTED;

    if( tolerated.contains( ANY ) )
      return TOLERATED;

    return REJECTED;
    }

  public Set<String> getAccepted()
    {
    return accepted;
    }

  public Set<String> getTolerated()
    {
    return tolerated;
    }
  }
