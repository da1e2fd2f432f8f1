/*
 * Stands in for a whole application as a CascadingStats, reporting the app ID it was built with as
 * its ID. It reports no counters, counter groups or children: every counter query returns an empty
 * list or zero, and the record and capture hooks do nothing. It also gathers the DiagnosticStats
 * left by finished flows into one object, guarded by the instance monitor.
 */
package driven.management.cascading2.state;

import cascading.management.state.ClientState;
import cascading.stats.CascadingStats;

import driven.management.cascading2.json.stats.DiagnosticStats;

import java.util.Collection;
import java.util.Collections;

public class AppStats
  extends CascadingStats
  {
  public static final String SLEEP_DELAY = "cascading.stats.completion.timeout"; //until threads are cleared how should be waited
  private String appId;
  /**
   * What the finished flows of this app left, kept per app.
   */
  private DiagnosticStats finishedChildStats = null;

  public AppStats( String appId, String appName, ClientState clientState )
    {
    super( appName, clientState );
    this.appId = appId;
    }

  /**
   * Returns null until putFinishedFlowStats has been called once.
   */
  public synchronized DiagnosticStats getFinishedFlowStats()
    {
    return finishedChildStats;
    }

  /**
   * The first call keeps the given object itself, and later calls fold their stats into it through
   * addInto. That first caller's object is therefore changed by every later flow, for example the
   * stats of flows A, B and C all end up in A's object.
   */
  public synchronized void putFinishedFlowStats( DiagnosticStats flowStats )
    {
    if( finishedChildStats == null )
      finishedChildStats = flowStats;
    else
      finishedChildStats.addInto( flowStats );
    }

  @Override
  public String getID()
    {
    return appId;
    }

  public void recordInfo()
    {
    }

  @Override
  public Collection<String> getCounterGroups()
    {
    return Collections.EMPTY_LIST;
    }

  public Collection<String> getCounterGroupsMatching( String regex )
    {
    return Collections.EMPTY_LIST;
    }

  @Override
  public Collection<String> getCountersFor( String group )
    {
    return Collections.EMPTY_LIST;
    }

  public long getCounterValue( Enum counter )
    {
    return 0;
    }

  @Override
  public long getCounterValue( String group, String counter )
    {
    return 0;
    }

  public void captureDetail()
    {
    }

  public Collection getChildren()
    {
    return Collections.EMPTY_LIST;
    }

  @Override
  public String toString()
    {
    // Builds the text from the base class's stats string, so status and timing come from
    // CascadingStats.
    return "AppMeta{" + getStatsString() + '}';
    }
  }
