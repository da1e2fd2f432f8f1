// Stand-in for Cascading's Each: only the members the plug-in and the example call.
package cascading.pipe;

import cascading.operation.Filter;
import cascading.operation.Function;
import cascading.operation.Operation;
import cascading.operation.ValueAssertion;
import cascading.tuple.Fields;

/** Applies a Function, Filter or ValueAssertion to every tuple. */
public class Each extends Operator
  {
  public Each( Pipe previous, Fields argumentSelector, Operation operation, Fields outputSelector )
    {
    super( previous, argumentSelector, operation, outputSelector );
    }

  public boolean isFunction()
    {
    return getOperation() instanceof Function;
    }

  public Function getFunction()
    {
    return (Function) getOperation();
    }

  public boolean isFilter()
    {
    return getOperation() instanceof Filter;
    }

  public Filter getFilter()
    {
    return (Filter) getOperation();
    }

  public boolean isValueAssertion()
    {
    return getOperation() instanceof ValueAssertion;
    }

  public ValueAssertion getValueAssertion()
    {
    return (ValueAssertion) getOperation();
    }
  }
