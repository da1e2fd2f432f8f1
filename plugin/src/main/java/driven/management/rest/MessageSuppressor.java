package driven.management.rest;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Rate-limits log lines per key: the first {@code unsuppressedCount} messages of a key pass, after
 * that only every {@code interval}-th one. For example, with (3, 10) messages 1, 2, 3, 13, 23, ...
 * pass.
 */
public class MessageSuppressor
  {
  private final int unsuppressedCount;
  private final int interval;
  private final Map<String, AtomicLong> counts = new ConcurrentHashMap<>();

  public MessageSuppressor( int unsuppressedCount, int interval )
    {
    this.unsuppressedCount = Math.max( 0, unsuppressedCount );
    this.interval = interval;
    }

  /**
   * Counts this message for the key and says whether it should be left out of the log. An interval
   * of zero or less suppresses every message past the first ones.
   */
  public boolean isSuppressed( String key )
    {
    long count = counts.computeIfAbsent( String.valueOf( key ), k -> new AtomicLong() ).incrementAndGet();

    if( count <= unsuppressedCount )
      return false;

    if( interval <= 0 )
      return true;

    return ( count - unsuppressedCount ) % interval != 0;
    }
  }
