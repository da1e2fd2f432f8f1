// Stand-in for Cascading's GroupBy: only the members the plug-in and the example call.
package cascading.pipe;

import cascading.tuple.Fields;

/** Groups the tuples of a branch by the given fields, optionally sorting each group. */
public class GroupBy extends Splice
  {
  public GroupBy( Pipe pipe, Fields groupFields )
    {
    this( pipe, groupFields, null, false );
    }

  public GroupBy( Pipe pipe, Fields groupFields, Fields sortFields, boolean reverseOrder )
    {
    super( pipe.getName(), new Pipe[]{pipe}, new Fields[]{groupFields}, sortFields, reverseOrder, null, null, 0 );
    }
  }
