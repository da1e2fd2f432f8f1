package driven.management.util;

public class TimeUtil
  {
  /**
   * Formats a duration for the log, leaving out leading zero units. For example, 3723456 gives
   * "1h 2m 3.456s", 62000 gives "1m 2.000s" and 1234 gives "1.234s". A negative duration keeps
   * its sign.
   */
  public static String formatDurationFromMillis( long durationMillis )
    {
    StringBuilder builder = new StringBuilder();

    if( durationMillis < 0 )
      {
      builder.append( '-' );
      // Long.MIN_VALUE has no positive counterpart
      durationMillis = durationMillis == Long.MIN_VALUE ? Long.MAX_VALUE : -durationMillis;
      }

    long hours = durationMillis / 3600000L;
    long minutes = ( durationMillis / 60000L ) % 60;
    long seconds = ( durationMillis / 1000L ) % 60;
    long millis = durationMillis % 1000L;

    if( hours > 0 )
      builder.append( hours ).append( "h " );

    if( hours > 0 || minutes > 0 )
      builder.append( minutes ).append( "m " );

    builder.append( seconds ).append( '.' ).append( String.format( "%03d", millis ) ).append( 's' );

    return builder.toString();
    }
  }
