// Stand-in for Cascading's DocumentService: only the members the plug-in and the example call.
package cascading.management;

import java.util.List;
import java.util.Map;

/**
 * Service the host hands its records to (see ClientState#record). The host creates it by class
 * name, gives it its properties, starts it, and stops it when the application ends.
 */
public interface DocumentService
  {
  void setProperties( Map<Object, Object> properties );

  void startService();

  void stopService();

  /** Stores the object under key; the service finds its document type. */
  void put( String key, Object object );

  void put( String type, String key, Object object );

  boolean supportsFind();

  Map get( String type, String key );

  List<Map<String, Object>> find( String type, String[] query );
  }
