// Part of the stand-in for Cascading written for this project: the counters a stats object holds.
package cascading.stats;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/** The counters a stats object holds itself, by group and name. */
class CounterTable
  {
  private final Map<String, Map<String, Long>> counters = new TreeMap<>();
  private long lastFetchTime = -1;

  synchronized void set( String group, String counter, long value )
    {
    counters.computeIfAbsent( group, ignore -> new TreeMap<>() ).put( counter, value );
    // Every write stamps the fetch time, so getLastSuccessfulCounterFetchTime moves with local
    // counter changes, not with any real fetch from a host.
    lastFetchTime = System.currentTimeMillis();
    }

  synchronized void increment( String group, String counter, long amount )
    {
    set( group, counter, value( group, counter ) + amount );
    }

  synchronized Set<String> groups()
    {
    return new TreeSet<>( counters.keySet() );
    }

  synchronized Collection<String> countersFor( String group )
    {
    Map<String, Long> groupCounters = counters.get( group );

    return groupCounters == null ? Collections.<String>emptySet() : new TreeSet<>( groupCounters.keySet() );
    }

  synchronized long value( String group, String counter )
    {
    Map<String, Long> groupCounters = counters.get( group );
    Long value = groupCounters == null ? null : groupCounters.get( counter );

    return value == null ? 0 : value;
    }

  synchronized long getLastFetchTime()
    {
    return lastFetchTime;
    }

  synchronized void markFetched()
    {
    lastFetchTime = System.currentTimeMillis();
    }
  }
