package com.valtevik.connection;

import com.valtevik.ui.constants.Colors;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JEditorPane;
import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultCaret;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.text.Utilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A text pane explanation with a link word (When this word is clicked an action will happen).
 */
public class ExplanationMessageWithLinkWord extends JTextPane {

  /**
   * Logger.
   */
  private static final Logger log = LoggerFactory.getLogger(ExplanationMessageWithLinkWord.class);

  /**
   * Container class for holding text info for a linked word, with start offset and the link text.
   */
  private static class Link {
    /**
     * Start position in text document of the link word.
     */
    private int start;
    /**
     * User provided link text to substitute the [] replaced word.
     */
    private String linkText;
  }

  /**
   * The link texts and starts.
   */
  private final List<Link> links = new ArrayList<>();

  /**
   * The font is italic.
   */
  private boolean italicFont;

  /**
   * Compute preferred width.
   */
  private boolean dynamicPreferredSize;

  /**
   * Constructor.
   * @param text                   Text to display as link word.
   * @param foreground             Optional foreground, if null, default is labels foreground color.
   * @param italicFont             <code>true</code> for display the text in italic font.
   * @param dynamicPreferredSize   <code>true</code> for the component to keep a reasonable ratio between the width and the height.
   */
  public ExplanationMessageWithLinkWord(String text, Color foreground, boolean italicFont, boolean dynamicPreferredSize) {
    this.italicFont = italicFont;
    this.dynamicPreferredSize = dynamicPreferredSize;
    // Keeps the caret following document changes made while the pane is not editable.
    DefaultCaret caret = (DefaultCaret) getCaret();
    caret.setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);
    setEditable(false);
    if (foreground != null) {
      setForeground(foreground);
    } else {
      setForeground(Colors.LABELS_FG_COLOR);
    }
    if (italicFont) {
      setFont(getFont().deriveFont(Font.ITALIC));
    }
    setOpaque(false);
    // No highlighter, so the text cannot be selected or highlighted.
    setHighlighter(null);

    if (text != null) {
      // Only the original setText runs here, as the constructor must set fields before it is
      // called.
      setText(text);
    }

    addMouseMotionListener(new MouseMotionAdapter() {
      @Override
      public void mouseMoved(MouseEvent e) {
        boolean isMouseOverLink = false;
        for (Link link : links) {
          // A link covers the offsets from start up to start plus the link text length in the
          // displayed text.
          if (isMouseOverLinkWord(e, link.start, link.start + link.linkText.length())) {
            isMouseOverLink = true;
            break;
          }
        }
        setCursor(Cursor.getPredefinedCursor(isMouseOverLink ? Cursor.HAND_CURSOR : Cursor.DEFAULT_CURSOR));
      }
    });

    addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        for (Link link : links) {
          if (isMouseOverLinkWord(e, link.start, link.start + link.linkText.length())) {
            clicked(link.linkText);
            break;
          }
        }
      }
    });

  }

  /**
   * @param text Message with a linked replaced word. E.g. "Text \[replaced word\] text."
   */
  @Override
  public void setText(String text) {
    StyledDocument styledDocument = getStyledDocument();
    try {
      // Clears old text, size cache and links before parsing, so an empty or null text leaves the
      // pane empty.
      styledDocument.remove(0, styledDocument.getLength());
      // Require a new check of the wrapping sizes:
      lastComputedWidth = -1;
      lastComputedHeight = -1;
      links.clear();
      if (text == null || text.isEmpty()) {
        return;
      }
      Link currentLink = null;
      String textWithoutLinks = text;
      int length = text.length();
      for (int i = 0; i < length; i++) {
        // A new "[" discards an unclosed earlier one; a "]" with no open "[" is kept as plain
        // text.
        if ('[' == text.charAt(i)) {
          currentLink = new Link();
          currentLink.start = i;
        } else if (']' == text.charAt(i)) {
          if (currentLink != null) {
            if (currentLink.start != -1) {
              String linkText = text.substring(currentLink.start, i +1);
              // Removes every occurrence of the bracketed text, so a repeated link is cut out
              // wherever it appears.
              textWithoutLinks = textWithoutLinks.replace(linkText, "");
              linkText = linkText.replace("[", "");
              linkText = linkText.replace("]", "");
              currentLink.linkText = linkText;
              links.add(currentLink);
            }
            // Start new link
            currentLink = null;
          }
        }
      }

      // Add text without links.
      styledDocument.insertString(0, textWithoutLinks, null);
      // Add links.
      for (int i=0; i< links.size(); i++) {
        Link link = links.get(i);
        if (link.start >= 0 && link.linkText != null) {
          try {
            Style linkStyle = this.addStyle("Link style ", null);
            StyleConstants.setForeground(linkStyle, Colors.LINK_COLOR);
            if (italicFont) {
              StyleConstants.setItalic(linkStyle, true);
            }
            StyleConstants.setUnderline(linkStyle, true);
            // Offset must be adjusted with counter * 2
            styledDocument.insertString(link.start - 2 * i, link.linkText, linkStyle);
          } catch (BadLocationException e) {
            log.error(e.getMessage(), e);
          }
        }
      }
    } catch (BadLocationException e) {
      log.error(e.getMessage(), e);
      // If parsing or insertion fails, the raw text, brackets included, is shown instead.
      super.setText(text);
    }

  }

  /**
   * Check if the mouse is over the word and the word is a valid word.
   *
   * @param e The current mouse event.
   * @param startLinkOffset Start offset of the linked word.
   * @param endLinkOffset End offset of the linked word.
   * @return <code>true</code> if the mouse is over a link.
   */
  private boolean isMouseOverLinkWord(MouseEvent e, int startLinkOffset, int endLinkOffset) {
    boolean toReturn = false;
    try {
      int offset = this.viewToModel(e.getPoint());
      // Compares the start of the word under the pointer, so a link of several words matches only
      // if that word starts inside it.
      int wordStart = Utilities.getWordStart(this, offset);
      if (startLinkOffset <= wordStart && wordStart < endLinkOffset) {
        toReturn = true;
      }
    } catch (BadLocationException e1) {
      log.error("", e1);
    }
    return toReturn;
  }

  /**
   * Link word clicked
   * @param linkText Link text user provided.
   */
  protected void clicked(String linkText) {
  }

  /**
   * @return The preferred size. When the dynamic preferred size is enabled, the height is
   * computed for the current width.
   */
  @Override
  public Dimension getPreferredSize() {
    Dimension prefferedSize;
    if (dynamicPreferredSize) {
      // Width stays as laid out and height follows the text wrapped to it; the 5 pixel margin
      // leaves room for borders.
      prefferedSize = new Dimension(this.getWidth(), computeHeight(getWidth() - 5)); 
    } else {
      prefferedSize = super.getPreferredSize();
    }
    return prefferedSize;
  }
  /**
   * Editor that us used to compute the preferred height for a given width.
   */
  private final JEditorPane dummyEditorPane = new JEditorPane();
  /**
   * Last width that was used to compute the height for the wrapping.
   */
  private int lastComputedWidth = -1;
  /**
   * Height computed for a previously given width. We remember it 
   * to avoid unnecessary re-computations.
   */
  private int lastComputedHeight = -1;
  /**
   * Compute the height for the displayed text given the current width. 
   * 
   * @param width  The area width to compute the height for.
   */
  private int computeHeight(int width) {
    int height = 0;
    // The cache is reused only for the same positive width; setText resets it to -1 so new text is
    // measured again.
    if (width > 0 && width == lastComputedWidth) {
      height = lastComputedHeight;
    } else {
      // Give maximum height.
      dummyEditorPane.setSize(width, Short.MAX_VALUE);
      // A separate pane does the measuring, so sizing never lays out or changes this one.
      dummyEditorPane.setText(getText());
      // Let the dummy editor pane to compute the minimum height for being able to display exactly the specified text size: 
      height = dummyEditorPane.getPreferredSize().height;
      
      // Remember last info:
      lastComputedWidth   = width;
      lastComputedHeight  = height;
    }
    return height;
  }
}
