package com.valtevik.view;

import com.valtevik.ui.constants.Colors;

import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.TextAttribute;
import java.util.HashMap;

import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * A label that will be displayed to the user as a link/hyperlink.
 *
 */
public abstract class LinkLabel extends JLabel {
  /**
   * The font used to display link text.
   */
  private final Font underlineFont = getFont().deriveFont(
      new HashMap<TextAttribute, Object>() {
        {
          // Underlined variant of the starting font, created once while the field is initialized.
          put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_LOW_ONE_PIXEL);
        }
      });

  /**
   * Constructor.
   * @param text The text of the link.
   */
  public LinkLabel(String text) {
    super(text);
    setForeground(Colors.LINK_COLOR);
    setFont(underlineFont);
    addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        // Right clicks and popup triggers are left for context menus and do not activate the link.
        if (isEnabled() 
            && ! e.isPopupTrigger() 
            && ! SwingUtilities.isRightMouseButton(e)) {
          performAction();
        }
      }
    });
    addKeyListener(new KeyAdapter() {
      @Override
      public void keyPressed(KeyEvent e) {
        // Enter or Space activates the link only while it has focus and is enabled, and the key is
        // consumed so no other handler acts on it.
        if ((e.getKeyCode() == KeyEvent.VK_ENTER || e.getKeyCode() == KeyEvent.VK_SPACE) 
            && isFocusOwner()
            && isEnabled()) {
          e.consume();
          performAction();
        }
      }
    });
    setCursor(new Cursor(Cursor.HAND_CURSOR));
    setHorizontalAlignment(SwingConstants.CENTER);
  }
  
  /**
   * Called when the user clicks the link.
   */
  protected abstract void performAction();
}
