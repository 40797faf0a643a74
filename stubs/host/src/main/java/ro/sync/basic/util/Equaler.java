// Stands in for the host's API (written from the plug-in's call sites).
package ro.sync.basic.util;

import java.util.Objects;

/**
 * Null-safe equality.
 */
public class Equaler {
  private Equaler() {
  }

  public static boolean verifyEquals(Object first, Object second) {
    return Objects.equals(first, second);
  }
}
