// Stand-in for Cascading's Pipe: only the members the plug-in and the example call.
package cascading.pipe;

import cascading.flow.FlowElement;
import cascading.util.TraceUtil;
import cascading.util.Util;

import java.util.UUID;

/** A named branch of the pipe assembly; a pipe with no previous pipe is a head fed by the source of its name. */
public class Pipe implements FlowElement
  {
  private final String id = Util.createID( UUID.randomUUID().toString() );
  private final String trace = TraceUtil.captureTrace();
  private final String name;
  private final Pipe[] previous;
  /** The SubAssembly holding this pipe, if any. */
  private Pipe parent;

  public static String id( Pipe pipe )
    {
    return pipe.id;
    }

  public Pipe( String name )
    {
    this( name, new Pipe[ 0 ] );
    }

  public Pipe( String name, Pipe previous )
    {
    this( name, new Pipe[]{previous} );
    }

  protected Pipe( String name, Pipe[] previous )
    {
    this.name = name;
    this.previous = previous;
    }

  public String getName()
    {
    return name;
    }

  public Pipe[] getPrevious()
    {
    return previous.clone();
    }

  public Pipe getParent()
    {
    return parent;
    }

  void setParent( Pipe parent )
    {
    this.parent = parent;
    }

  public String getTrace()
    {
    return trace;
    }

  @Override
  public String toString()
    {
    return getClass().getSimpleName() + "('" + getName() + "')";
    }
  }
