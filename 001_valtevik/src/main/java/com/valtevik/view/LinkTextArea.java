package com.valtevik.view;

import com.valtevik.ui.AWTUtil;
import com.valtevik.ui.constants.Colors;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.TextAttribute;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.text.DefaultCaret;

/**
 * Link text area that is customizable.
 * The text can be viewed as a link.
 * 
 */
public abstract class LinkTextArea extends JTextArea {

  /**
   * Default font.
   */
  private final Font defaultFont = getFont();
  /**
   * Default foreground color.
   */
  private final Color defaultForeground = getDefaultForeground();
  /**
   * Link underline font.
   */
  private final Font underlineFont = getFont().deriveFont(
      new HashMap<TextAttribute, Object>() {
        {
          // Built from the font the component has before the editor font is applied in the
          // constructor, so it can differ from the font in use when the link is inactive.
          put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_LOW_ONE_PIXEL);
        }
      });

  /**
   * Link mouse adapter.
   */
  private MouseAdapter linkMouseAdapter = new MouseAdapter() {
    @Override
    public void mouseClicked(MouseEvent e) {
      if(isEnabled() 
          && ! e.isPopupTrigger() 
          && SwingUtilities.isLeftMouseButton(e)) {
        // Clicks past the end of the text, where viewToModel returns the text length, are ignored,
        // so only clicks on the text itself count.
        int clickedOffset = viewToModel(e.getPoint());
        int length = getText().length();
        if (clickedOffset < length) {
          performAction(); 
        }
      }
    }
    
    @Override
    public void mouseMoved(MouseEvent e) {
      int mouseOverOffset = viewToModel(e.getPoint());
      int length = getText().length();
      // The link is shown active only while the mouse is over the text, which gives the hover
      // effect.
      setLinkActive(mouseOverOffset < length);
    }
  };

  /**
   * Link key adapter.
   */
  private KeyAdapter linkKeyAdapter = new KeyAdapter() {
    @Override
    public void keyPressed(KeyEvent e) {
      if (e.getKeyCode() == KeyEvent.VK_SPACE 
          && isFocusOwner()
          && isEnabled()) {
        e.consume();
        performAction();
      }
    }
  };

  /**
   * Constructor.
   * 
   * @param text The button/link text.
   * @param tooltip The tooltip.
   * @param linkInitialActive true to display the text as a link.
   * @param wrapText Wrap text.
   */
  public LinkTextArea(String text, String tooltip, boolean linkInitialActive, boolean wrapText) {
    this(text, tooltip, linkInitialActive, wrapText, 0, 0);
  }
  
  /**
   * Constructor.
   * 
   * @param text The button/link text.
   * @param tooltip The tooltip.
   * @param linkInitialActive true to display the text as a link.
   * @param wrapText Wrap text.
   * @param topBoder space above the text.
   * @param bottomBoder space below the text.
   */
  public LinkTextArea(String text, String tooltip, boolean linkInitialActive, boolean wrapText,
      int topBoder, int bottomBoder) {
    // A null text becomes an empty string so the offset checks against getText().length() are
    // safe.
    super(text == null ? "" : text);

    // Runs before the editor font is set; defaultFont and underlineFont keep the font from field
    // initialization, so toggling the state later switches to those fonts.
    setLinkActive(linkInitialActive);
    setToolTipText(tooltip);
    setWrapStyleWord(wrapText);
    setLineWrap(wrapText);
    setOpaque(false);
    setBorder(BorderFactory.createEmptyBorder(topBoder, 0, bottomBoder, 0));

    setEditable(false);
    setFocusable(false);
    // With no highlighter, selecting with the mouse shows no selection on the link.
    setHighlighter(null);

    DefaultCaret caret = (DefaultCaret)getCaret();
    caret.setUpdatePolicy(DefaultCaret.NEVER_UPDATE);
    
    addMouseListener(new MouseEventsDelegator() {
      @Override
      public void delegatePopupTriggerEvent(MouseEvent e){
        LinkTextArea.this.delegatePopupTriggerEvent(e);
      }
    });
    // One adapter is added as both mouse and motion listener, so it receives clicks and moves
    // alike.
    addMouseListener(linkMouseAdapter);
    addMouseMotionListener(linkMouseAdapter);
    addKeyListener(linkKeyAdapter);
    
    Font f = AWTUtil.getEditorFont();
    if (f != null) {
      setFont(f);
    }
  }

  /**
   * A method that delegate the popup trigger event to a parent
   * frame for example, because of their location.
   * 
   * @param e The popup trigger event.
   */
  public abstract void delegatePopupTriggerEvent(MouseEvent e);
  
  /**
   * Called during field initialization, before the subclass's own fields are set; overrides must
   * depend only on captured values, as the anonymous class in HoverButtonsToolbar does.
   */
  protected Color getDefaultForeground() {
    return getForeground();
  }


  /**
   * Called when the user clicks the link.
   */
  public abstract void performAction();


  /**
   * true to draw the label as a link (underlined, colored accordingly).
   */
  private boolean linkActive = false;

  /**
   * Set/unset the link active mode.
   *  
   * @param linkActive <code>true</code> to set the link active mode.
   */
  public void setLinkActive(boolean linkActive) {
    boolean linkWasActive = this.linkActive;
    this.linkActive = linkActive;
    // Fonts, colors and cursor change only when the state actually changes, so repeated mouse
    // moves cost nothing.
    if (linkActive != linkWasActive) {
      if (linkActive) {
        setForeground(Colors.LINK_COLOR);
        setFont(underlineFont);
        setFocusable(true);
        setCursor(new Cursor(Cursor.HAND_CURSOR));
      } else {
        setForeground(defaultForeground);
        setFont(defaultFont);
        setFocusable(false);
        setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
      }
    }
  }

  /**
   * @return <code>true</code> if the link is active.
   */
  public boolean isLinkActive() {
    return linkActive;
  }
  
  /**
   * Empty so that caret or layout changes never scroll an enclosing viewport.
   */
  @Override
  public void scrollRectToVisible(Rectangle aRect) {

  }
}
