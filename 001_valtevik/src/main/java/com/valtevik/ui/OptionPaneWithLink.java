package com.valtevik.ui;

import com.valtevik.connection.BrowserOpener;
import com.valtevik.server.ServerAccess;

import javax.swing.JEditorPane;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkEvent;

/**
 * An HTML message for option panes whose links open in the browser.
 */
public class OptionPaneWithLink extends JEditorPane {

  private static final long serialVersionUID = 1L;

  /**
   * Constructor.
   * 
   * @param htmlMessage The message, as HTML.
   */
  public OptionPaneWithLink(String htmlMessage) {
    super("text/html", htmlMessage);
    setEditable(false);
    setOpaque(false);
    setBorder(null);
    // Show the HTML with the font of the labels.
    putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
    setFont(UIManager.getFont("Label.font"));
    // The opener is looked up at each click, not once at construction; while there is none, links
    // do nothing.
    addHyperlinkListener(e -> {
      BrowserOpener browserOpener = ServerAccess.getInstance().getBrowserOpener();
      if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED && browserOpener != null) {
        // A link whose href is no valid URL has no URL, so its description (the href text) is
        // opened instead.
        browserOpener.openWebpage(e.getURL() != null ? e.getURL().toExternalForm() : e.getDescription());
      }
    });
  }
}
