// Stand-in for Cascading's Checkpoint: only the members the plug-in and the example call.
package cascading.pipe;

/** Marks where the flow keeps its intermediate data, in the checkpoint tap of this pipe's name. */
public class Checkpoint extends Pipe
  {
  public Checkpoint( String name, Pipe previous )
    {
    super( name, previous );
    }
  }
