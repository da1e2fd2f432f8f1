package driven.management.protocol;

/**
 * What the document server directs the plug-in to do about its protocol version.
 */
public enum ProtocolPluginAction
  {
    none, upgrade, fail
  }
