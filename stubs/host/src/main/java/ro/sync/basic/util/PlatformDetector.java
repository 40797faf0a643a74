// Stands in for the host's API (written from the plug-in's call sites).
package ro.sync.basic.util;

/**
 * Tells the operating system.
 */
public class PlatformDetector {
  private PlatformDetector() {
  }

  public static boolean isMacOS() {
    return System.getProperty("os.name", "").toLowerCase().startsWith("mac");
  }
}
