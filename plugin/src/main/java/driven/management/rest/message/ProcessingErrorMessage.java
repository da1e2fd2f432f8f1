package driven.management.rest.message;

/**
 * A failure of the plug-in's own processing (flush, purge), tied to no document.
 */
public class ProcessingErrorMessage extends ErrorMessage
  {
  public ProcessingErrorMessage( String pluginVersion, String appId, String text, Throwable throwable )
    {
    super( pluginVersion, appId, text, throwable );
    }
  }
