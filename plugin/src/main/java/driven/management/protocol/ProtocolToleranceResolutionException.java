package driven.management.protocol;

/**
 * The server's verdict on the protocol version could not be turned into a plug-in action.
 */
public class ProtocolToleranceResolutionException extends Exception
  {
  public ProtocolToleranceResolutionException( String message )
    {
    super( message );
    }
  }
