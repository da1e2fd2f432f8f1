// Stand-in for Cascading's Every: only the members the plug-in and the example call.
package cascading.pipe;

import cascading.operation.Aggregator;
import cascading.operation.Buffer;
import cascading.operation.GroupAssertion;
import cascading.operation.Operation;
import cascading.tuple.Fields;

/** Applies an Aggregator, Buffer or GroupAssertion to every group of a GroupBy or CoGroup. */
public class Every extends Operator
  {
  public Every( Pipe previous, Fields argumentSelector, Operation operation, Fields outputSelector )
    {
    super( previous, argumentSelector, operation, outputSelector );
    }

  public boolean isAggregator()
    {
    return getOperation() instanceof Aggregator;
    }

  public Aggregator getAggregator()
    {
    return (Aggregator) getOperation();
    }

  public boolean isBuffer()
    {
    return getOperation() instanceof Buffer;
    }

  public Buffer getBuffer()
    {
    return (Buffer) getOperation();
    }

  public boolean isGroupAssertion()
    {
    return getOperation() instanceof GroupAssertion;
    }

  public GroupAssertion getGroupAssertion()
    {
    return (GroupAssertion) getOperation();
    }
  }
