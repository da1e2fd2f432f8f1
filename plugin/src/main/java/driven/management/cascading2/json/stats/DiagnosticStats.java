package driven.management.cascading2.json.stats;

import driven.com.fasterxml.jackson.core.JsonGenerator;
import driven.management.meta.StatsFields;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * What a flow leaves behind for its application: how many flows, slices, mappers and reducers ran,
 * and the diagnostic messages of failures. Stats of several flows are merged with addInto.
 */
public class DiagnosticStats
  {
  private long flowCount;
  private long sliceCount;
  private long mapperCount;
  private long reducerCount;
  private final List<String> diagnostics = new ArrayList<String>();

  public synchronized void addFlow()
    {
    flowCount++;
    }

  /**
   * Counts one slice; the kind is matched by name, so MAPPER and REDUCER kinds of any platform
   * count.
   */
  public synchronized void addSlice( Enum kind )
    {
    sliceCount++;

    if( kind == null )
      return;

    if( "MAPPER".equals( kind.name() ) )
      mapperCount++;
    else if( "REDUCER".equals( kind.name() ) )
      reducerCount++;
    }

  public synchronized void addDiagnostics( String[] messages )
    {
    if( messages != null )
      Collections.addAll( diagnostics, messages );
    }

  /**
   * Merges the counts and messages of the given stats into this one.
   */
  public void addInto( DiagnosticStats other )
    {
    if( other == null || other == this )
      return;

    long[] counts;
    String[] messages;

    synchronized( other )
      {
      counts = new long[]{other.flowCount, other.sliceCount, other.mapperCount, other.reducerCount};
      messages = other.diagnostics.toArray( new String[ 0 ] );
      }

    synchronized( this )
      {
      flowCount += counts[ 0 ];
      sliceCount += counts[ 1 ];
      mapperCount += counts[ 2 ];
      reducerCount += counts[ 3 ];
      Collections.addAll( diagnostics, messages );
      }
    }

  public synchronized long getFlowCount()
    {
    return flowCount;
    }

  /**
   * The messages, or null when there are none.
   */
  public synchronized String[] getDiagnostics()
    {
    return diagnostics.isEmpty() ? null : diagnostics.toArray( new String[ 0 ] );
    }

  /**
   * Writes the slice, mapper and reducer counts into the open object.
   */
  public synchronized void writeCounts( JsonGenerator generator ) throws IOException
    {
    generator.writeNumberField( StatsFields.COUNT_SLICES, sliceCount );
    generator.writeNumberField( StatsFields.COUNT_MAPPERS, mapperCount );
    generator.writeNumberField( StatsFields.COUNT_REDUCERS, reducerCount );
    }
  }
