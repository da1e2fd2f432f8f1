// Stand-in for Cascading's SubAssembly: only the members the plug-in and the example call.
package cascading.pipe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A reusable piece of assembly: built on the given previous pipes, it names its last pipes with
 * setTails, which makes it the parent of every pipe between previous and tails.
 */
public class SubAssembly extends Pipe
  {
  /** Both read by name through reflection. */
  private Pipe[] previous;
  private Pipe[] tails = new Pipe[ 0 ];

  /** Each SubAssembly is replaced by its tails, recursively. */
  public static Pipe[] unwind( Pipe... pipes )
    {
    List<Pipe> unwound = new ArrayList<>();

    for( Pipe pipe : pipes )
      {
      if( pipe instanceof SubAssembly )
        unwound.addAll( Arrays.asList( unwind( ( (SubAssembly) pipe ).tails ) ) );
      else
        unwound.add( pipe );
      }

    return unwound.toArray( new Pipe[ 0 ] );
    }

  public SubAssembly( Pipe... previous )
    {
    super( null, previous );
    this.previous = previous.clone();
    }

  protected void setTails( Pipe... tails )
    {
    this.tails = tails.clone();

    for( Pipe tail : tails )
      adopt( tail );
    }

  private void adopt( Pipe pipe )
    {
    if( pipe == null || pipe == this || Arrays.asList( previous ).contains( pipe ) || pipe.getParent() == this )
      return;

    if( pipe.getParent() == null )
      pipe.setParent( this );

    for( Pipe next : pipe.getPrevious() )
      adopt( next );
    }

  /** The name of its tails. */
  @Override
  public String getName()
    {
    List<String> names = new ArrayList<>();

    for( Pipe tail : tails )
      names.add( tail.getName() );

    return String.join( "+", names );
    }
  }
