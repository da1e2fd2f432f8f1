// Stand-in for Cascading's BaseOperation: only the members the plug-in and the example call.
package cascading.operation;

import cascading.tuple.Fields;
import cascading.util.TraceUtil;

/** Base of the host program's operations; remembers where it was created. */
public abstract class BaseOperation<Context> implements Operation
  {
  private final Fields fieldDeclaration;
  private final String trace = TraceUtil.captureTrace();

  protected BaseOperation( Fields fieldDeclaration )
    {
    this.fieldDeclaration = fieldDeclaration;
    }

  @Override
  public Fields getFieldDeclaration()
    {
    return fieldDeclaration;
    }

  public String getTrace()
    {
    return trace;
    }

  @Override
  public String toString()
    {
    return getClass().getSimpleName() + "[decl:" + fieldDeclaration + "]";
    }
  }
