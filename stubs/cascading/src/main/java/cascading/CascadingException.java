// Stand-in for Cascading's CascadingException: only the members the plug-in and the example call.
package cascading;

/** Unchecked failure of the host. */
public class CascadingException extends RuntimeException
  {
  public CascadingException( String message )
    {
    super( message );
    }

  public CascadingException( String message, Throwable cause )
    {
    super( message, cause );
    }

  public CascadingException( Throwable cause )
    {
    super( cause );
    }
  }
