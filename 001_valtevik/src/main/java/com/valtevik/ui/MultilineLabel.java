package com.valtevik.ui;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.JTextArea;
import javax.swing.text.DefaultCaret;

/**
 * Read-only JTextArea that wraps at word boundaries and looks like a label.
 */
public class MultilineLabel extends JTextArea {

  /**
   * <code>serialVersionUID</code>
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
   * @param text Text.
   */
  public MultilineLabel(String text) {
    if (text != null) {
      this.setText(text);
    }
    this.setLineWrap(true);
    this.setWrapStyleWord(true);
    this.setMargin(new Insets(5, 5, 5, 5));
    this.setEditable(false);
    // With no highlighter, text cannot be visibly selected.
    this.setHighlighter(null); 
    this.setOpaque(false);
    
    Font f = AWTUtil.getEditorFont();
    if (f != null) {
      setFont(f);
    }
    
    DefaultCaret caret = (DefaultCaret)this.getCaret();
    
    // Do not move the caret when the document is updated.
    caret.setUpdatePolicy(DefaultCaret.NEVER_UPDATE);
    
    // The minimum height is one line of the chosen font, so the label never collapses below its
    // text.
    int textLineHeight = getFontMetrics(getFont()).getHeight();
    this.setMinimumSize(new Dimension(50, textLineHeight));
  }

  /**
   * @see javax.swing.JComponent#scrollRectToVisible(java.awt.Rectangle)
   */
  @Override
  public void scrollRectToVisible(Rectangle aRect) {
    // Do nothing so the scroll pane does not scroll to the caret when it is a multiline label
    // and has lines that does not fit.
  }
  
}
