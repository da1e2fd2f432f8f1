// Stand-in for Cascading's HashJoin: only the members the plug-in and the example call.
package cascading.pipe;

import cascading.pipe.joiner.InnerJoin;
import cascading.pipe.joiner.Joiner;
import cascading.tuple.Fields;

/** Joins a large branch (lhs) with small ones held in memory; a null joiner is an InnerJoin. */
public class HashJoin extends Splice
  {
  public HashJoin( Pipe lhs, Fields lhsJoinFields, Pipe rhs, Fields rhsJoinFields, Fields declaredFields, Joiner joiner )
    {
    super( lhs.getName() + "*" + rhs.getName(), new Pipe[]{lhs, rhs}, new Fields[]{lhsJoinFields, rhsJoinFields}, null, false, declaredFields, joiner == null ? new InnerJoin() : joiner, 0 );
    }
  }
