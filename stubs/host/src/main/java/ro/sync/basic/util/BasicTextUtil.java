// Stands in for the host's API (written from the plug-in's call sites).
package ro.sync.basic.util;

/**
 * Text helpers.
 */
public class BasicTextUtil {
  private BasicTextUtil() {
  }

  /**
   * Shortens a text to its beginning and its end, joined by "...".
   *
   * @param text The text.
   * @param maxLength How many characters of the text to keep.
   * @return The text itself when it is not longer than maxLength.
   */
  public static String getSomeTextFromBothBeginningAndEnd(String text, int maxLength) {
    if (text == null || text.length() <= maxLength) {
      return text;
    }
    int end = Math.max(0, maxLength) / 2;
    int begin = Math.max(0, maxLength) - end;
    return text.substring(0, begin) + "..." + text.substring(text.length() - end);
  }
}
