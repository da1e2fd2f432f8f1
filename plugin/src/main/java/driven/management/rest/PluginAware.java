package driven.management.rest;

/**
 * A document that carries the plug-in and messaging protocol versions. The document service stamps
 * both before serializing it.
 */
public interface PluginAware
  {
  String getMessagingProtocolVersion();

  void setMessagingProtocolVersion( String messagingProtocolVersion );

  String getPluginVersion();

  void setPluginVersion( String pluginVersion );
  }
