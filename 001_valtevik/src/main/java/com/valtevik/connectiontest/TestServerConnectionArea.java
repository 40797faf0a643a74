package com.valtevik.connectiontest;

import com.valtevik.connection.BrowserOpener;
import com.valtevik.connection.ExplanationMessageWithLinkWord;
import com.valtevik.ui.IconsProvider;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Area used for displaying the test server connection status messages.
 * 
 */
public class TestServerConnectionArea extends ExplanationMessageWithLinkWord {
  private static final long serialVersionUID = 0L;
  /**
   * Final status.
   */
  private StringBuilder finalTestConnStatus = new StringBuilder();
  /**
   * Icons map.
   */
  private final Map<Integer, String> icons = new LinkedHashMap<>();
  /**
   * BrowserOpener.
   */
  private BrowserOpener browserOpener;

  /**
   * Constructor.
   * 
   * @param browserOpener Used to open server address in a browser.
   */
  public TestServerConnectionArea(BrowserOpener browserOpener) {
    super("", null, false, false);
    this.browserOpener = browserOpener;
    // A null highlighter stops text selection from being drawn over the status.
    setHighlighter(null);
  }

  @Override
  protected void clicked(String hyperlink) {
    // Links shown without a scheme get http so the browser can open them.
    if (!hyperlink.startsWith(TestServerConnectionChecker.HTTP_PROTOCOL_PREFIX)
        && !hyperlink.startsWith(TestServerConnectionChecker.HTTPS_PROTOCOL_PREFIX)) {
      hyperlink = TestServerConnectionChecker.HTTP_PROTOCOL_PREFIX + hyperlink;
    }
    browserOpener.openWebpage(hyperlink);
  }

  /**
   * 
   * @param status The status.
   * @param temporary was last status temporary or not.
   * @param icon The icon (can be <code>null</code>).
   * @param renderStatus <code>true</code> to render status, <code>false</code> to skip;
   * This should be <code>true</code> only for the last update call, because otherwise
   * we would use a lot of cpu for nothing.
   */
  public void updateStatus(String status, boolean temporary, String icon, boolean renderStatus) {
    // A temporary status is built on a copy, so the next call starts again from the last final
    // text and the spinner line is dropped.
    StringBuilder statusMessage = temporary ? new StringBuilder(finalTestConnStatus.toString())
        : finalTestConnStatus;
    int iconPosition = -1;
    if (icon != null) {
      String textWithoutBrackets = statusMessage.toString();
      textWithoutBrackets = textWithoutBrackets.replaceAll("\\[", "");
      textWithoutBrackets = textWithoutBrackets.replaceAll("\\]", "");
      // Remember position of icon
      iconPosition = textWithoutBrackets.length() + icons.size();
      // Three spaces reserve room where the icon is inserted at the remembered offset.
      statusMessage.append("   "); // Append placeholder for the icon.
    }
    statusMessage.append(status);

    String descriptionText = statusMessage.toString();
    // Compute size for explanation area, to render the text
    FontMetrics fontMetrics = getFontMetrics(getFont());
    int width = 0;
    StringTokenizer tokenizer = new StringTokenizer(descriptionText, "\n");
    while (tokenizer.hasMoreTokens()) {
      String row = tokenizer.nextToken();
      width = Math.max(width, fontMetrics.stringWidth(row));
    }

    if (renderStatus) {
      // Update status text and icons
      setText(descriptionText);
      // Twenty pixels of slack over the widest line keep text from wrapping; the height of 10 is
      // only a floor.
      setMinimumSize(new Dimension(width + 20, 10));
      // Every setText wipes inserted icons, so all remembered icons are inserted again in
      // insertion order.
      Set<Integer> iconsPositions = icons.keySet();
      for (Integer pos : iconsPositions) {
        String iconPath = icons.get(pos);
        addStatusIcon(pos, iconPath);
      }
      if (icon != null) {
        addStatusIcon(iconPosition, icon);
      }
    }

    // Only final icons are kept; a temporary spinner is shown once and forgotten.
    if (icon != null && !temporary) {
      // Was final status, remember icon.
      icons.put(iconPosition, icon);
    }
  }


  private void addStatusIcon(Integer pos, String iconPath) {
    setCaretPosition(pos);
    // The spinner is an animated image, so it needs the animated loader.
    insertIcon(iconPath.equals(TestServerConnectionChecker.SPINNER_ICON_PATH)
        ? IconsProvider.getInstance().getAnimatedIcon(iconPath)
        : IconsProvider.getInstance().getIcon(iconPath));
  }

  /**
   * Clears current status.
   */
  public void clear() {
    // A new builder is needed, because temporary updates may still hold copies of the old one.
    finalTestConnStatus = new StringBuilder();
    icons.clear();
    setText("");
  }
}
