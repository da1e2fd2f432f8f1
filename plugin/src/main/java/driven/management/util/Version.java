/*
 * Returns hard-coded version strings; the major version is the full version's prefix.
 */
package driven.management.util;

public class Version {

  public static String getVersion() {
    return "1.3.6-hosted-ga-11";
  }

  public static String getMajorVersion() {
    return "1.3";
  }
}
