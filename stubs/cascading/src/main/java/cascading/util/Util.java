// Stand-in for Cascading's Util: only the members the plug-in and the example call.
package cascading.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Util
  {
  /** Stable id of the given text: the upper-case hex MD5 of its UTF-8 bytes. */
  public static String createID( String text )
    {
    try
      {
      byte[] digest = MessageDigest.getInstance( "MD5" ).digest( String.valueOf( text ).getBytes( StandardCharsets.UTF_8 ) );
      StringBuilder builder = new StringBuilder( digest.length * 2 );

      for( byte value : digest )
        builder.append( String.format( "%02X", value & 0xFF ) );

      return builder.toString();
      }
    catch( NoSuchAlgorithmException exception )
      {
      throw new IllegalStateException( "MD5 is missing from this JVM", exception );
      }
    }
  }
