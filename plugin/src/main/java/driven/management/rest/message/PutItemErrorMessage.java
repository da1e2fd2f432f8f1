package driven.management.rest.message;

/**
 * A failure to put one document: names the document's type and key and the class of the object
 * that failed.
 */
public class PutItemErrorMessage extends ErrorMessage
  {
  private final String documentType;
  private final String documentName;
  private final String objectClass;

  protected PutItemErrorMessage( String pluginVersion, String appId, String text, Throwable throwable, String documentType, String documentName, String objectClass )
    {
    super( pluginVersion, appId, text, throwable );
    this.documentType = documentType;
    this.documentName = documentName;
    this.objectClass = objectClass;
    }

  public static PutItemErrorMessage build( String pluginVersion, String name, String type, Object object, String appId, Throwable throwable )
    {
    // only the class is taken from the object, its toString may fail as its serialization did
    String objectClass = object == null ? null : object.getClass().getName();
    String text = String.format( "unable to put document of type %s with key %s", type, name );

    return new PutItemErrorMessage( pluginVersion, appId, text, throwable, type, name, objectClass );
    }

  public String getDocumentType()
    {
    return documentType;
    }

  public String getDocumentName()
    {
    return documentName;
    }

  public String getObjectClass()
    {
    return objectClass;
    }
  }
