/*
 * Gives the plugin version from Version and the messaging protocol version from
 * MessagingProtocol's constant.
 */
package driven.management.util;

import driven.management.protocol.MessagingProtocol;

public class VersionUtil
  {
  public static String getPluginVersion()
    {
    return Version.getVersion();
    }

  public static String getMessagingProtocolVersion()
    {
    return MessagingProtocol.VERSION;
    }
  }
