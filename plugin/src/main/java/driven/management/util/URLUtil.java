package driven.management.util;

public class URLUtil {

  public static final String[] ACCEPTABLE = new String[]{"http://", "https://"};
  public static final String HTTP = "http://";

  public static String getProtocol( String url ) {
    int colon = url.indexOf( ':' );
    int slash = url.indexOf( '/' );

    // a colon before the path designates a protocol
    if( colon != -1 && ( slash == -1 || colon < slash ) ) {
      return url.substring( 0, colon );
    }

    return "";
  }

  public static String fixMissingHttpProtocol( String target ) {
    return fixMissingProtocol( target, HTTP, ACCEPTABLE );
  }

  protected static String fixMissingProtocol( String target, String fixIfMissing, String[] acceptable ) {
    if( target == null ) {
      return null;
    }

    for( String protocol : acceptable ) {
      if( target.startsWith( protocol ) ) {
        return target;
      }
    }

    return String.format( "%s%s", fixIfMissing, target );
  }
}
