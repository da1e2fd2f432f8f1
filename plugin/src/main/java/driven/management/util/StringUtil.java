package driven.management.util;

import java.util.ArrayList;
import java.util.List;

public class StringUtil
  {
  private static final String[] EMPTY = new String[ 0 ];

  /**
   * True for null, empty or only whitespace.
   */
  public static boolean isEmpty( String value )
    {
    return value == null || value.trim().isEmpty();
    }

  /**
   * Splits at the regex and trims each item; items left empty are dropped. For example, " a | b ||"
   * split at "\\|" gives ["a", "b"]. Null or empty input gives an empty array.
   */
  public static String[] split( String value, String regex )
    {
    if( isEmpty( value ) )
      return EMPTY;

    List<String> items = new ArrayList<>();

    for( String item : value.split( regex ) )
      {
      String trimmed = item.trim();

      if( !trimmed.isEmpty() )
        items.add( trimmed );
      }

    return items.toArray( EMPTY );
    }
  }
