// Stand-in for Cascading's ShutdownUtil: only the members the plug-in and the example call.
package cascading.util;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the added hooks once, at JVM exit, from one JVM shutdown hook: lowest Priority first
 * (SERVICE_CONSUMER, then SERVICE_PROVIDER, then LAST), in the order added within a priority.
 */
public class ShutdownUtil
  {
  private static final Logger LOG = LoggerFactory.getLogger( ShutdownUtil.class );

  public abstract static class Hook
    {
    /** Declaration order is run order. */
    public enum Priority
      {
        SERVICE_CONSUMER, SERVICE_PROVIDER, LAST
      }

    public abstract Priority priority();

    public abstract void execute();
    }

  private static final List<Hook> hooks = new ArrayList<>();
  private static Thread shutdownThread;

  public static synchronized void addHook( Hook hook )
    {
    if( hook == null )
      return;

    hooks.add( hook );

    if( shutdownThread == null )
      {
      shutdownThread = new Thread( ShutdownUtil::runHooks, "shutdown-hooks" );
      Runtime.getRuntime().addShutdownHook( shutdownThread );
      }
    }

  /** Hooks added while others run are run too, each in its turn. */
  static void runHooks()
    {
    System.setProperty( "cascading.jvm.shutdown.executing", "true" );

    Hook hook;

    while( ( hook = takeNext() ) != null )
      {
      try
        {
        hook.execute();
        }
      catch( Throwable throwable )
        {
        LOG.error( "shutdown hook {} failed: {}", hook.priority(), throwable.getMessage(), throwable );
        }
      }
    }

  private static synchronized Hook takeNext()
    {
    Hook next = null;

    for( Hook hook : hooks )
      {
      if( next == null || hook.priority().ordinal() < next.priority().ordinal() )
        next = hook;
      }

    hooks.remove( next );

    return next;
    }
  }
