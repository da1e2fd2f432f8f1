package driven.management.util;

import java.util.regex.Pattern;

public class GlobPattern
  {
  /**
   * Compiles a glob: '*' matches any run of characters (none included), '?' exactly one, every
   * other character itself. For example, "*BYTES_READ" matches "a.FILE_BYTES_READ". A null glob
   * is taken as empty.
   */
  public static Pattern compile( String glob )
    {
    StringBuilder regex = new StringBuilder();
    StringBuilder literal = new StringBuilder();

    if( glob == null )
      glob = "";

    for( int i = 0; i < glob.length(); i++ )
      {
      char c = glob.charAt( i );

      if( c != '*' && c != '?' )
        {
        literal.append( c );
        continue;
        }

      appendLiteral( regex, literal );
      regex.append( c == '*' ? ".*" : "." );
      }

    appendLiteral( regex, literal );

    return Pattern.compile( regex.toString(), Pattern.DOTALL );
    }

  private static void appendLiteral( StringBuilder regex, StringBuilder literal )
    {
    if( literal.length() == 0 )
      return;

    regex.append( Pattern.quote( literal.toString() ) );
    literal.setLength( 0 );
    }
  }
