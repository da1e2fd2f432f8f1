// Stand-in for Cascading's Splice: only the members the plug-in and the example call.
package cascading.pipe;

import cascading.pipe.joiner.Joiner;
import cascading.tuple.Fields;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Where branches meet: grouped (GroupBy), joined (CoGroup, HashJoin) or, with no key fields,
 * merged. Key and sorting fields are kept per incoming branch name.
 */
public class Splice extends Pipe
  {
  private final Map<String, Fields> keySelectors = new LinkedHashMap<>();
  private final Map<String, Fields> sortingSelectors = new LinkedHashMap<>();
  private final boolean sortReversed;
  private final Fields declaredFields;
  private final Joiner joiner;
  private final int numSelfJoins;
  /** The key fields of the result, read by name through reflection. */
  private Fields resultGroupFields;

  /** Merges the branches, which must declare the same fields. */
  public Splice( String name, Pipe... pipes )
    {
    this( name, pipes, new Fields[ 0 ], null, false, null, null, 0 );
    }

  /** keyFields[ i ] are the key fields of pipes[ i ]. */
  protected Splice( String name, Pipe[] pipes, Fields[] keyFields, Fields sortFields, boolean sortReversed, Fields declaredFields, Joiner joiner, int numSelfJoins )
    {
    super( name, pipes );
    this.sortReversed = sortReversed;
    this.declaredFields = declaredFields;
    this.joiner = joiner;
    this.numSelfJoins = numSelfJoins;

    for( int i = 0; i < keyFields.length; i++ )
      {
      keySelectors.put( pipes[ i ].getName(), keyFields[ i ] );
      resultGroupFields = resultGroupFields == null ? keyFields[ i ] : resultGroupFields.append( keyFields[ i ] );

      if( sortFields != null )
        sortingSelectors.put( pipes[ i ].getName(), sortFields );
      }
    }

  public boolean isGroupBy()
    {
    return this instanceof GroupBy;
    }

  public boolean isCoGroup()
    {
    return this instanceof CoGroup;
    }

  public boolean isMerge()
    {
    return keySelectors.isEmpty();
    }

  public Joiner getJoiner()
    {
    return joiner;
    }

  public int getNumSelfJoins()
    {
    return numSelfJoins;
    }

  public Fields getDeclaredFields()
    {
    return declaredFields;
    }

  public Map<String, Fields> getKeySelectors()
    {
    return Collections.unmodifiableMap( keySelectors );
    }

  public Map<String, Fields> getSortingSelectors()
    {
    return Collections.unmodifiableMap( sortingSelectors );
    }

  public boolean isSortReversed()
    {
    return sortReversed;
    }
  }
