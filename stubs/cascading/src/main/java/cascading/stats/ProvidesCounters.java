// Stand-in for Cascading's ProvidesCounters: only the members the plug-in and the example call.
package cascading.stats;

import java.util.Collection;

/** Counters by group and name; an Enum counter is named by its constant in the group of its class name. */
public interface ProvidesCounters
  {
  Collection<String> getCounterGroups();

  Collection<String> getCounterGroupsMatching( String regex );

  Collection<String> getCountersFor( String group );

  long getCounterValue( Enum counter );

  long getCounterValue( String group, String counter );

  /** When the counters were last fetched (set or captured), or -1 if never. */
  long getLastSuccessfulCounterFetchTime();
  }
