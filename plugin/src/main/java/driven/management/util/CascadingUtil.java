/*
 * Finds Cascading pipe parents and flow element IDs, using reflection for Pipe methods that may be
 * absent and generating an ID as fallback.
 */
package driven.management.util;

import cascading.flow.FlowElement;
import cascading.pipe.Pipe;
import cascading.tap.Tap;
import cascading.util.Util;

public class CascadingUtil {

  // getParent is invoked reflectively, returns null if the method is absent
  public static Pipe getParentFor( Pipe pipe ) {
    return (Pipe) ReflectUtil.invokeInstanceMethodIfExists( pipe, "getParent" );
  }

  public static String getIDFor( FlowElement flowElement ) {
    if( flowElement instanceof Tap ) {
      return Tap.id( (Tap) flowElement );
    }
    else if( flowElement instanceof Enum ) {
      return flowElement.toString();
    }
    else {
      // Elements that are neither Tap nor enum must be Pipes, since the fallback casts. The
      // identity hash gives same-named pipe instances different inputs to createID unless their
      // hashes coincide.
      String id = (String) ReflectUtil.invokeStaticMethodIfExists( Pipe.class, "id", new Object[]{flowElement}, new Class[]{Pipe.class} );

      if( id == null ) {
        id = Util.createID( ( (Pipe) flowElement ).getName() + System.identityHashCode( flowElement ) );
      }

      return id;
    }
  }
}
