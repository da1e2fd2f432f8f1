// Stand-in for Cascading's Operator: only the members the plug-in and the example call.
package cascading.pipe;

import cascading.operation.Operation;
import cascading.tuple.Fields;

/** A pipe that applies an Operation to the argument fields and selects its output fields. */
public abstract class Operator extends Pipe
  {
  private final Fields argumentSelector;
  private final Operation operation;
  private final Fields outputSelector;

  protected Operator( Pipe previous, Fields argumentSelector, Operation operation, Fields outputSelector )
    {
    super( previous.getName(), previous );
    this.argumentSelector = argumentSelector;
    this.operation = operation;
    this.outputSelector = outputSelector;
    }

  public Fields getArgumentSelector()
    {
    return argumentSelector;
    }

  public Operation getOperation()
    {
    return operation;
    }

  public Fields getOutputSelector()
    {
    return outputSelector;
    }
  }
