// Stand-in for Cascading's ProcessLogger: only the members the plug-in and the example call.
package cascading.util;

/** Where a process (e.g. a stats object) logs its progress; NULL drops everything. */
public interface ProcessLogger
  {
  ProcessLogger NULL = new ProcessLogger()
    {
    @Override
    public void logInfo( String format, Object... arguments )
      {
      }

    @Override
    public void logDebug( String format, Object... arguments )
      {
      }

    @Override
    public void logError( String format, Object... arguments )
      {
      }
    };

  void logInfo( String format, Object... arguments );

  void logDebug( String format, Object... arguments );

  void logError( String format, Object... arguments );
  }
