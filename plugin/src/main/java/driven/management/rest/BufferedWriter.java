/*
 * Buffers PutItems keyed by their map key, keeping only the newest item per key. A daemon thread
 * started by start() wakes every retryMillis, swaps the buffer out under the lock and sends it as
 * one timestamp-sorted batch through the document service's client. A failed send doubles the
 * sleep up to a cap and puts the batch back unless a newer item with the same key has arrived.
 * When the backlog grows too large or no upload has succeeded for too long, the batch is written
 * to the archive recorder and dropped. The writer begins stopped, so put() ignores items until
 * start().
 */
package driven.management.rest;

import cascading.property.AppProps;

import driven.management.archive.Recorder;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BufferedWriter implements Runnable
  {
  static Logger LOG = LoggerFactory.getLogger( BufferedWriter.class );

  private static final String serverCommunicationErrorMessage = "purging data upload buffer since failure threshold for {} exceeded. ";
  /**
   * Volatile because internalFlush replaces the whole map under the lock, while buffered(), size()
   * and run() read the field without locking.
   */
  private volatile Map<String, PutItem> items;
  /**
   * Starts true, so put() drops every item until start() clears it.
   */
  private volatile boolean stopFlag;

  private DrivenDocumentService docService;

  RetryRules retryRules;
  /**
   * Current sleep between flush passes. It is reset to the initial value on success and doubled on
   * failure up to the maximum; with initial 1000 and max 8000 the sleeps go 1000, 2000, 4000,
   * 8000, 8000.
   */
  private long retryMillis;
  /**
   * Set at construction, so the server-unreachable limit counts from creation until the first
   * successful upload.
   */
  private long lastSuccessfulUploadTime = System.currentTimeMillis();
  /**
   * Consecutive failed sends, reset to zero on any successful send and compared against the limit
   * in maxAttemptsReached.
   */
  private AtomicInteger failedAttempts = new AtomicInteger( 0 );
  private Recorder recorder;

  public BufferedWriter( DrivenDocumentService docService, RetryRules retryRules )
    {
    this.stopFlag = true;
    this.items = new HashMap<>();
    this.docService = docService;
    this.retryRules = retryRules;
    this.retryMillis = retryRules.getInitialRetryMillis();
    }

  /**
   * Also resets retryMillis, which discards any backoff already built up.
   */
  public void setRetryRules( RetryRules retryRules )
    {
    this.retryRules = retryRules;
    this.retryMillis = retryRules.getInitialRetryMillis();
    }

  /**
   * A recorder is created only when an archive dir is configured and names an existing directory;
   * its file is "<app name>-<app id>.log" inside that directory.
   */
  private void createRecorder()
    {
    String dir = docService.getDrivenConfig().getArchiveDir();

    if( dir == null )
      {
      LOG.info( "archive recording is not enabled" );
      return;
      }

    try
      {
      File archiveDir = new File( dir );

      if( archiveDir.exists() && archiveDir.isDirectory() )
        {
        String appName = AppProps.getApplicationName( docService.getProperties() );
        String appId = AppProps.getApplicationID( docService.getProperties() );

        String fileName = String.format( "%s-%s.log", appName, appId );

        recorder = new Recorder( archiveDir, fileName );
        }
      else
        {
        LOG.warn( "invalid directory {}, cannot enable archive recording", dir );
        }
      }
    catch( Exception e )
      {
      LOG.error( "could not create archive recorder", e );
      // Clears any recorder left from an earlier start when building a new one fails.
      recorder = null;
      }
    }

  public synchronized boolean isStopped()
    {
    return stopFlag;
    }

  private boolean maxAttemptsReached()
    {
    // With no maximum configured, this is never reached, however many sends fail.
    return retryRules.isMaxFailedAttemptsSet() ? failedAttempts.get() >= retryRules.getMaxFailedAttempts() : false;
    }

  @SuppressWarnings({"JavaDoc"})
  public int buffered()
    {
    return this.items.size();
    }

  /**
   * The flag is cleared and the recorder created before the thread starts, so the loop's first
   * check passes and early puts are archived.
   */
  public synchronized void start()
    {
    this.stopFlag = false;
    Thread flushThread = new Thread( this, "ESBufferDaemon-Flusher-" + System.currentTimeMillis() );

    createRecorder();

    flushThread.setDaemon( true );
    flushThread.start();
    LOG.debug( "thread started" );
    }

  public synchronized void stop()
    {
    LOG.debug( "stop() called" );
    stopFlag = true;

    closeRecorder();
    }

  private void closeRecorder()
    {
    if( recorder == null )
      return;

    try
      {
      recorder.close();
      }
    catch( Exception exception )
      {
      LOG.warn( "error closing archive recorder", exception );
      }

    recorder = null;
    }

  /**
   * Synchronized so that an item is never added while internalFlush is swapping the map out.
   */
  public synchronized void put( PutItem item )
    {
    if( stopFlag )
      {
      LOG.debug( "{} was put in the publish queue but the BufferedWriter is stopped", item.getType() );
      return;
      }

    // Once the limit is hit, the writer stops itself. The triggering item is neither recorded nor
    // buffered, and the run loop exits on its next check.
    if( maxAttemptsReached() )
      {
      LOG.warn( "\n\nMax failed attempts reached [{}], no data will be sent to server\n", failedAttempts.get() );
      stopFlag = true;
      return;
      }

      // Every accepted item is archived, even one that is later superseded or rejected as out of
      // order below.
      recordItem( item );

    String mapKey = item.getMapKey();

    if( this.items.containsKey( mapKey ) )
      {
      // An item older than the buffered one for the same key is dropped; an equal or newer
      // timestamp replaces it.
      if( this.items.get( mapKey ).getTimestamp() > item.getTimestamp() )
        {
        LOG.info( "items recorded out of order" );
        LOG.debug( "had: {}", this.items.get( mapKey ).getValue() );
        LOG.debug( "got: {}", item.getValue() );
        return;
        }

      this.items.remove( mapKey );
      }

    this.items.put( mapKey, item );
    }

  protected void recordItem( PutItem putItem )
    {
    try
      {
      if( recorder != null )
        recorder.record( putItem );
      }
    catch( Exception exception )
      {
      LOG.error( "error recording item to archive. {}", exception );
      }
    }

  @Override
  public void run()
    {
    while( !this.stopFlag )
      {
      if( !this.items.isEmpty() )
        {
        try
          {
          flush();
          }
        catch( Throwable throwable )
          {
          try
            {
            String errorText = "flush failed. items in queue: " + items.size();

            PutItem errorReport = docService.getPutItemForError( null, null, null, errorText, throwable );

            // The error report goes through put(), so it is sent on a later pass; it is dropped if
            // the writer has been stopped meanwhile.
            put( errorReport );
            }
          catch( Throwable reportThrowable )
            {
            // errors while reporting the failure are ignored
            }

          LOG.error( "", throwable );
          }
        }

      try
        {
        if( LOG.isDebugEnabled() )
          LOG.debug( "sleeping {} ms - items.size()={}", retryMillis, items.size() );

        Thread.sleep( retryMillis );
        }
      catch( InterruptedException e )
        {
        // ignored, the loop checks stopFlag
        }
      }

    // Items still buffered when the loop ends are only logged, never sent.
    if( this.items != null && !this.items.isEmpty() )
      {
      LOG.warn( "stopped with un-flushed items: {}", this.items.size() );
      }
    }

  @SuppressWarnings({"JavaDoc"})
  public boolean flush()
    {
    return internalFlush();
    }

  /**
   * Returns true when the buffer is empty after the pass, and also when the batch was discarded.
   */
  private boolean internalFlush()
    {
    List<PutItem> putItems;

    // After the swap, puts made during the network send land in the fresh map, which later checks
    // see as the pending items.
    synchronized( this )
      {
      putItems = new ArrayList<>();
      putItems.addAll( items.values() );

      items = new HashMap<>();
      }

    if( bufferNeedsErrorProtection( putItems, items, retryRules ) )
      {
      // This puts an error report into the fresh map, so the buffer is not empty afterwards even
      // though true is returned.
      handleBufferErrorReporting( putItems.size() );

      // write the discarded items to the archive
      for( PutItem curItem : putItems )
        {
        recordItem( curItem );
        }

      return true;
      }

    try
      {
      // The batch is sent oldest first, whatever order the map returned it in.
      Collections.sort( putItems, PutItem.TIMESTAMP_COMPARATOR );

      docService.getClient().send( putItems );
      retryMillis = retryRules.getInitialRetryMillis();
      lastSuccessfulUploadTime = System.currentTimeMillis();

      if( LOG.isDebugEnabled() )
        LOG.debug( "pushed: " + putItems.size() );

      failedAttempts.set( 0 );
      }
    catch( Throwable throwable )
      {
      failedAttempts.incrementAndGet();
      // Doubling is capped at the maximum; the new value also sets the next sleep in run().
      retryMillis = Math.min( retryRules.getMaxRetryMillis(), retryMillis * 2 );

      String errMessage = String.format( "error while publishing data. will try again in %d milliseconds. current backlog: %d items. %s: %s", retryMillis, putItems.size(), throwable.getClass().getSimpleName(), throwable.getMessage() );

      LOG.warn( errMessage );
      LOG.debug( throwable.toString() );

      // items holds the new items that piled up during the upload attempt
      if( bufferNeedsErrorProtection( putItems, items, retryRules ) )
        {
        handleBufferErrorReporting( 0 );
        }

      // the batch is tried again on the next pass; an item put meanwhile is newer and stays
      synchronized( this )
        {
        for( PutItem putItem : putItems )
          if( !items.containsKey( putItem.getMapKey() ) )
            items.put( putItem.getMapKey(), putItem );
        }
      }

    // The map is read under the lock because put() may be adding to it concurrently.
    synchronized( this )
      {
      return items.isEmpty();
      }
    }

  @SuppressWarnings({"JavaDoc"})
  public int size()
    {
    return this.items.size();
    }

  /**
   * Either threshold alone triggers protection. For example, with a max backlog of 100, a batch of
   * 60 plus 50 pending items gives 110, which returns true.
   */
  public boolean bufferNeedsErrorProtection( List<PutItem> putItems, Map<String, PutItem> currentMap, RetryRules retryRules )
    {
    int totalItemSize = putItems.size() + currentMap.size();

    if( totalItemSize > retryRules.getMaxBacklog() )
      {
      LOG.warn( "backlog of {} greater than allowed threshold of {}", totalItemSize, retryRules.getMaxBacklog() );

      return true;
      }

    // For example, with the last success 600000 ms ago, a limit of 300000 and retryMillis of
    // 60000, the check returns true. A limit of zero or less disables this check.
    long serverUnreachableTime = System.currentTimeMillis() - lastSuccessfulUploadTime;

    // if serverUnreachableTime is greater than retryMillis it means communication is broken OR if the server data uploader has backed off for some time
    // lastSuccessfulUploadTime will stay the same if we are backing off, so we protect against returning an error
    if( retryRules.getMaxServerUnreachable() > 0 && serverUnreachableTime > retryRules.getMaxServerUnreachable() && serverUnreachableTime > retryMillis )
      {
      LOG.warn( "server unreachable for {} milliseconds is greater than allowed threshold of {}", serverUnreachableTime, retryRules.getMaxServerUnreachable() );

      return true;
      }

    return false;
    }

  /**
   * Logs the client's active host, then queues an error item that the flush thread sends later.
   */
  public void handleBufferErrorReporting( int bufferSize )
    {
    LOG.error( serverCommunicationErrorMessage, docService.getClient().getActiveHost() );
    try
      {
      PutItem errorReport = docService.getPutItemForError(null, null,null, "clearing queue of size: " + bufferSize, null );

      // putting this on the queue will ensure it gets picked up by the flush thread
      put( errorReport );
      }
    catch( Exception exception )
      {
      // errors while reporting the failure are ignored
      }
    }
  }
