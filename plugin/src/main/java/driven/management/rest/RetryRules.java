package driven.management.rest;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Back-off and purge limits of the BufferedWriter. Values come from the properties map under the
 * document service prefix; a missing or unreadable value keeps its default.
 */
public class RetryRules
  {
  private static final Logger LOG = LoggerFactory.getLogger( RetryRules.class );

  public static final String RETRY_PROPERTY_PREFIX = DrivenDocumentService.DOCUMENT_PROPERTY_PREFIX + "retry.";

  /** delay between flush passes, and the first delay after a failure is doubled from it */
  public static final String INITIAL_RETRY_MILLIS_PROPERTY = RETRY_PROPERTY_PREFIX + "initial.millis";
  /** cap of the doubling back-off */
  public static final String MAX_RETRY_MILLIS_PROPERTY = RETRY_PROPERTY_PREFIX + "max.millis";
  /** failed uploads in a row after which the writer stops; unset means never stop */
  public static final String MAX_FAILED_ATTEMPTS_PROPERTY = RETRY_PROPERTY_PREFIX + "max.failed.attempts";
  /** buffered items beyond which a batch is purged */
  public static final String MAX_BACKLOG_PROPERTY = RETRY_PROPERTY_PREFIX + "max.backlog";
  /** millis without a successful upload after which a batch is purged; zero or less disables */
  public static final String MAX_UNREACHABLE_MILLIS_PROPERTY = RETRY_PROPERTY_PREFIX + "max.unreachable.millis";

  public static final long DEFAULT_INITIAL_RETRY_MILLIS = 1000L;
  public static final long DEFAULT_MAX_RETRY_MILLIS = 30 * 1000L;
  public static final int DEFAULT_MAX_BACKLOG = 10000;
  public static final long DEFAULT_MAX_UNREACHABLE_MILLIS = 10 * 60 * 1000L;

  private long initialRetryMillis = DEFAULT_INITIAL_RETRY_MILLIS;
  private long maxRetryMillis = DEFAULT_MAX_RETRY_MILLIS;
  private Integer maxFailedAttempts = null;
  private int maxBacklog = DEFAULT_MAX_BACKLOG;
  private long maxServerUnreachable = DEFAULT_MAX_UNREACHABLE_MILLIS;

  public RetryRules()
    {
    }

  public RetryRules( Map<Object, Object> properties )
    {
    if( properties == null )
      return;

    Long initial = readLong( properties, INITIAL_RETRY_MILLIS_PROPERTY );

    if( initial != null )
      initialRetryMillis = initial;

    Long max = readLong( properties, MAX_RETRY_MILLIS_PROPERTY );

    if( max != null )
      maxRetryMillis = max;

    Long attempts = readLong( properties, MAX_FAILED_ATTEMPTS_PROPERTY );

    if( attempts != null )
      maxFailedAttempts = attempts.intValue();

    Long backlog = readLong( properties, MAX_BACKLOG_PROPERTY );

    if( backlog != null )
      maxBacklog = backlog.intValue();

    Long unreachable = readLong( properties, MAX_UNREACHABLE_MILLIS_PROPERTY );

    if( unreachable != null )
      maxServerUnreachable = unreachable;
    }

  private static Long readLong( Map<Object, Object> properties, String key )
    {
    Object value = properties.get( key );

    if( value == null )
      return null;

    String text = String.valueOf( value ).trim();

    if( text.isEmpty() )
      return null;

    try
      {
      return Long.parseLong( text );
      }
    catch( NumberFormatException exception )
      {
      LOG.warn( "ignoring {}={}, not a whole number", key, text );
      return null;
      }
    }

  public long getInitialRetryMillis()
    {
    return initialRetryMillis;
    }

  public long getMaxRetryMillis()
    {
    return maxRetryMillis;
    }

  public boolean isMaxFailedAttemptsSet()
    {
    return maxFailedAttempts != null;
    }

  /**
   * Only meaningful when isMaxFailedAttemptsSet() is true; otherwise Integer.MAX_VALUE.
   */
  public int getMaxFailedAttempts()
    {
    return maxFailedAttempts == null ? Integer.MAX_VALUE : maxFailedAttempts;
    }

  public int getMaxBacklog()
    {
    return maxBacklog;
    }

  public long getMaxServerUnreachable()
    {
    return maxServerUnreachable;
    }
  }
