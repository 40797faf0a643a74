package com.valtevik.tasks.ui;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.JTextArea;
import javax.swing.text.DefaultCaret;

/**
 * A text area that is only a multiline label.
 */
public class MultilineLabel extends JTextArea {
  /**
   * UID for Serializable.
   */
  private static final long serialVersionUID = 1L;

  /**
   * Constructor.
   */
  public MultilineLabel() {
    this(null);
  }

  /**
   * Constructor.
   * 
   * @param text The text to display. Can be <code>null</code>.
   */
  public MultilineLabel(String text) {
    // A null text leaves the area empty instead of calling setText.
    if (text != null) {
      this.setText(text);
    }
    this.setLineWrap(true);
    this.setWrapStyleWord(true);
    this.setMargin(new Insets(5, 5, 5, 5));
    this.setEditable(false);
    this.setHighlighter(null);
    this.setOpaque(false);
    DefaultCaret caret = (DefaultCaret) getCaret();
    // Caret moves only for changes made on the Event Dispatch Thread.
    caret.setUpdatePolicy(DefaultCaret.UPDATE_WHEN_ON_EDT);
    FontMetrics fontMetrics = getFontMetrics(getFont());
    int textLineHeight = fontMetrics.getHeight();
    // Minimum height of one text line keeps the label from collapsing in layouts.
    setMinimumSize(new Dimension(50, textLineHeight));
  }

  /**
   * Empty on purpose so that setting text never scrolls an enclosing scroll pane.
   */
  @Override
  public void scrollRectToVisible(Rectangle aRect) {
  }
}
