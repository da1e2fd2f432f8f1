package driven.common.rest;

import driven.DrivenException;
import driven.management.util.URLUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The hosts of the document server, given comma separated, for example
 * "localhost:8080,http://other:8080". A host without a protocol gets http://. One host is active;
 * when it fails the next one in the list (wrapping around) becomes active.
 */
public class FailoverHosts
  {
  private final List<String> hosts = new ArrayList<String>();
  private final AtomicInteger active = new AtomicInteger( 0 );

  public FailoverHosts( String hosts )
    {
    if( hosts != null )
      {
      for( String host : hosts.split( "," ) )
        {
        host = host.trim();

        // a trailing slash would double the one every uri starts with
        while( host.endsWith( "/" ) )
          host = host.substring( 0, host.length() - 1 );

        if( !host.isEmpty() )
          this.hosts.add( URLUtil.fixMissingHttpProtocol( host ) );
        }
      }

    if( this.hosts.isEmpty() )
      throw new DrivenException( "no document service hosts given: '" + hosts + "'" );
    }

  public List<String> getHosts()
    {
    return Collections.unmodifiableList( hosts );
    }

  public int size()
    {
    return hosts.size();
    }

  public int getActiveIndex()
    {
    return active.get();
    }

  public String getHost( int index )
    {
    return hosts.get( index );
    }

  public String getActiveHost()
    {
    return hosts.get( active.get() );
    }

  /**
   * Makes the host after the failed one active, unless a concurrent request already moved on.
   * Returns the active host.
   */
  public String failover( int failedIndex )
    {
    active.compareAndSet( failedIndex, ( failedIndex + 1 ) % hosts.size() );

    return getActiveHost();
    }

  @Override
  public String toString()
    {
    return hosts.toString();
    }
  }
