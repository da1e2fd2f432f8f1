/*
 * Receives a ProtocolPluginAction, such as one from ProtocolConfig.getPluginAction.
 */
package driven.management.protocol;

public interface ProtocolPluginActionHandler
  {
  void handleProtocolAction( ProtocolPluginAction action );
  }
