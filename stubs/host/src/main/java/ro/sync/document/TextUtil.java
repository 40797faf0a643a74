// Stands in for the host's API (written from the plug-in's call sites).
package ro.sync.document;

/**
 * Text helpers.
 */
public class TextUtil {
  private TextUtil() {
  }

  /**
   * Cuts a text at the last word boundary before maxChars and appends "...".
   *
   * @return The text itself when it is short enough; "" when the first word is already too long.
   */
  public static String getSomeTextConsideringWordBounds(String text, int maxChars) {
    if (text.length() <= maxChars) {
      return text;
    }
    int cut = maxChars;
    while (cut > 0 && !Character.isWhitespace(text.charAt(cut))) {
      cut--;
    }
    String start = text.substring(0, Math.max(cut, 0)).trim();
    return start.isEmpty() ? "" : start + "...";
  }
}
