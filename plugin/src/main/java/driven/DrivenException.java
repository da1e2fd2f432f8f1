package driven;

/**
 * Unchecked failure of the plug-in.
 */
public class DrivenException extends RuntimeException
  {
  public DrivenException( String message )
    {
    super( message );
    }

  public DrivenException( Throwable cause )
    {
    super( cause );
    }
  }
