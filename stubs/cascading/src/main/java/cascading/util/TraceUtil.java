// Stand-in for Cascading's TraceUtil: only the members the plug-in and the example call.
package cascading.util;

import cascading.flow.FlowElement;
import cascading.pipe.Pipe;
import cascading.tap.Tap;

/** Traces tell where in the host program's code an element was created. */
public class TraceUtil
  {
  /** The first frame of the current stack outside the host's own packages, e.g. "Main.main(Main.java:12)". */
  public static String captureTrace()
    {
    for( StackTraceElement frame : new Throwable().getStackTrace() )
      {
      if( !frame.getClassName().startsWith( "cascading." ) )
        return frame.toString();
      }

    return null;
    }

  /** The message prefixed with the element and, when known, where it was created. */
  public static String formatTrace( FlowElement flowElement, String message )
    {
    if( flowElement == null )
      return message;

    String trace = null;

    if( flowElement instanceof Pipe )
      trace = ( (Pipe) flowElement ).getTrace();
    else if( flowElement instanceof Tap )
      trace = ( (Tap) flowElement ).getTrace();

    if( trace == null )
      return "[" + flowElement + "] " + message;

    return "[" + flowElement + "] at " + trace + ": " + message;
    }
  }
