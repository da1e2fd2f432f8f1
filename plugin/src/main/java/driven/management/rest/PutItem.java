/*
 * Holds one queued document: timestamp, type, key, parent ID, scope type, api key, two version
 * strings and the serialized JSON value, built by the create factories or by Jackson through the
 * annotated constructor. No setters exist, so an item keeps its values after construction.
 * getMapKey joins type and key, isApp checks the scope type against a fixed set of class names,
 * and TIMESTAMP_COMPARATOR orders items by timestamp.
 */
package driven.management.rest;

import driven.com.fasterxml.jackson.annotation.JsonCreator;
import driven.com.fasterxml.jackson.annotation.JsonIgnore;
import driven.com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Set;
import java.util.TreeSet;

public class PutItem implements Serializable {
  private final long timestamp;
  private final String type;
  private final String key;
  private final String parentId;
  private final String scopeType;
  private final String apiKey;
  /**
   * Defaults kept when the constructor gets a null or empty version; for example, versions null
   * and empty string leave both fields UNVERSIONED.
   */
  private String pluginVersion = "UNVERSIONED";
  private String messagingProtocolVersion = "UNVERSIONED";
  private final String value;

  /**
   * Annotated so Jackson can rebuild an item from JSON under these property names; getters marked
   * JsonIgnore stay out of the serialized output.
   */
  @JsonCreator
  public PutItem(
      @JsonProperty("pluginVersion") String pluginVersion,
      @JsonProperty("messagingProtocolVersion") String messagingProtocolVersion,
      @JsonProperty("timestamp") long timestamp,
      @JsonProperty("type") String type,
      @JsonProperty("key") String key,
      @JsonProperty("parentId") String parentId,
      @JsonProperty("scopeType") String scopeType,
      @JsonProperty("apiKey") String apiKey,
      @JsonProperty("value") String value) {
    this.timestamp = timestamp;
    this.type = type;
    this.key = key;
    this.parentId = parentId;
    this.scopeType = scopeType;
    this.apiKey = apiKey;
    this.value = value;

    if(pluginVersion != null && !pluginVersion.isEmpty()) {
      this.pluginVersion = pluginVersion;
    }
    if(messagingProtocolVersion != null && !messagingProtocolVersion.isEmpty()) {
      this.messagingProtocolVersion = messagingProtocolVersion;
    }
  }

  /**
   * Stamps the item with System.nanoTime at creation; the overload below takes a timestamp chosen
   * by the caller.
   */
  public static PutItem create(String pluginVersion, String messagingProtocolVersion, String type, String key, String parentId, String scopeType, String apiKey, String value) {
    return new PutItem(pluginVersion, messagingProtocolVersion, System.nanoTime(), type, key, parentId, scopeType, apiKey, value);
  }

  public static PutItem create(String pluginVersion, String messagingProtocolVersion, long timestamp, String type, String key, String parentId, String scopeType, String apiKey, String value) {
    return new PutItem(pluginVersion, messagingProtocolVersion, timestamp, type, key, parentId, scopeType, apiKey, value);
  }
  
  public long getTimestamp() {
    return timestamp;
  }

  public String getType() {
    return type;
  }

  public String getKey() {
    return key;
  }

  public String getParentId() {
    return parentId;
  }

  public String getScopeType() { return scopeType; }

  public String getApiKey() { return apiKey; }

  public String getMessagingProtocolVersion() { return messagingProtocolVersion; }

  public String getPluginVersion() { return pluginVersion; }

  public String getValue() {
    return value;
  }

  /**
   * Type T and key k give T, a tab character, then k; the instance method below builds the same
   * key from its own fields.
   */
  public static String getMapKey( String type, String key )
  {
    return type + "\t" + key;
  }

  @JsonIgnore
  public String getMapKey()
  {
    return getMapKey( type, key );
  }

  /**
   * Only a null api key counts as absent; an empty string still returns true.
   */
  @JsonIgnore
  public boolean hasApiKey()
  {
    return apiKey != null;
  }

  /**
   * Compared with the exact scope type, which getPutItem takes from the object's class or, for
   * anonymous classes, from its superclass.
   */
  final static Set<String> APP_OBJECTS = new TreeSet<String>() {{
    add("driven.management.cascading.info.AppInfo");
    add("driven.management.cascading2.state.AppStats");
    add("driven.management.cascading3.state.AppStats");
    add("driven.management.info.AppInfo");
    add("driven.management.state.AppStats");
  }};

  @JsonIgnore
  public boolean isApp() {
    return APP_OBJECTS.contains(getScopeType());
  }

  @Override
  @JsonIgnore
  public String toString() {
    final StringBuilder sb = new StringBuilder();
    sb.append("PutItem");
    sb.append("{timestamp=").append(timestamp);
    sb.append(", type='").append(type).append('\'');
    sb.append(", key='").append(key).append('\'');
    sb.append(", parentId='").append(parentId).append('\'');
    sb.append(", scopeType='").append(scopeType).append('\'');
    sb.append(", apiKey='").append(apiKey).append('\'');
    sb.append(", pluginVersion='").append(pluginVersion).append('\'');
    sb.append(", messagingProtocolVersion='").append(messagingProtocolVersion).append('\'');
    sb.append(", value='").append(value).append('\'');
    sb.append('}');
    return sb.toString();
  }

  /**
   * A null item compares as if its timestamp were 0, and two nulls are equal; for example,
   * comparing null with an item stamped 5 returns a negative number. Since nanoTime values may be
   * negative, a null can sort after such items.
   */
  @JsonIgnore
  public static Comparator<PutItem> TIMESTAMP_COMPARATOR = new Comparator<PutItem>() {
    public int compare(PutItem a, PutItem b) {
      if (a == null || b == null) {
        if (a == null && b == null) {
          return 0;
        } else {
          if (a == null) {
            return Long.compare(0L, b.getTimestamp());
          } else {
            return Long.compare(a.getTimestamp(), 0L);
          }
        }
      } else {
        return Long.compare(a.getTimestamp(), b.getTimestamp());
      }
    }
  };

}
