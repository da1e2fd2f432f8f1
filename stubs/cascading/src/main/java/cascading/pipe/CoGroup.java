// Stand-in for Cascading's CoGroup: only the members the plug-in and the example call.
package cascading.pipe;

import cascading.pipe.joiner.InnerJoin;
import cascading.pipe.joiner.Joiner;
import cascading.tuple.Fields;

/** Joins branches on their key fields, grouping the joined tuples; a null joiner is an InnerJoin. */
public class CoGroup extends Splice
  {
  public CoGroup( Pipe lhs, Fields lhsGroupFields, Pipe rhs, Fields rhsGroupFields, Fields declaredFields, Joiner joiner )
    {
    super( lhs.getName() + "*" + rhs.getName(), new Pipe[]{lhs, rhs}, new Fields[]{lhsGroupFields, rhsGroupFields}, null, false, declaredFields, joiner == null ? new InnerJoin() : joiner, 0 );
    }

  /** Joins a branch with itself numSelfJoins times. */
  public CoGroup( Pipe pipe, Fields groupFields, int numSelfJoins, Fields declaredFields, Joiner joiner )
    {
    super( pipe.getName(), new Pipe[]{pipe}, new Fields[]{groupFields}, null, false, declaredFields, joiner == null ? new InnerJoin() : joiner, numSelfJoins );
    }
  }
