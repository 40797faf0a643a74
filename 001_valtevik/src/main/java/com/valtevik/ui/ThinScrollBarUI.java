package com.valtevik.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JScrollBar;
import javax.swing.plaf.basic.BasicScrollBarUI;

/**
 * A narrow scroll bar without arrow buttons.
 */
public class ThinScrollBarUI extends BasicScrollBarUI {

  /**
   * The width of a vertical bar (the height of a horizontal one).
   */
  private static final int THICKNESS = 8;

  /**
   * The color of the thumb, visible on light and dark backgrounds.
   */
  private static final Color THUMB_COLOR = new Color(128, 128, 128, 150);

  /**
   * <code>true</code> to paint the thumb also when the mouse is not over it.
   */
  private boolean paintThumb;

  /**
   * @param paintThumb <code>true</code> to always paint the thumb, keeping the scroll position
   * visible; <code>false</code> to paint it only under the mouse.
   */
  public void shouldPaintThumb(boolean paintThumb) {
    this.paintThumb = paintThumb;
  }

  @Override
  public Dimension getPreferredSize(JComponent c) {
    Dimension size = super.getPreferredSize(c);
    // Only the thickness changes; the length stays as the base class works it out.
    return scrollbar.getOrientation() == JScrollBar.VERTICAL 
        ? new Dimension(THICKNESS, size.height) 
        : new Dimension(size.width, THICKNESS);
  }

  @Override
  protected JButton createDecreaseButton(int orientation) {
    // Buttons of size 0 by 0 leave the whole length of the bar to the track and thumb.
    return createEmptyButton();
  }

  @Override
  protected JButton createIncreaseButton(int orientation) {
    return createEmptyButton();
  }

  @Override
  protected void paintTrack(Graphics g, JComponent c, Rectangle trackBounds) {
    // The track takes the parent's background, so that it does not show as a band; without a
    // parent the bar's own is used.
    g.setColor(c.getParent() != null ? c.getParent().getBackground() : c.getBackground());
    g.fillRect(trackBounds.x, trackBounds.y, trackBounds.width, trackBounds.height);
  }

  @Override
  protected void paintThumb(Graphics g, JComponent c, Rectangle thumbBounds) {
    // An empty thumb or a disabled bar paints nothing; with paintThumb false the thumb shows only
    // under the mouse.
    if (thumbBounds.isEmpty() || !scrollbar.isEnabled() || !(paintThumb || isThumbRollover())) {
      return;
    }
    // A copy keeps the hint and color off the caller's graphics; it is disposed even if painting
    // fails.
    Graphics2D g2 = (Graphics2D) g.create();
    try {
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      g2.setColor(THUMB_COLOR);
      // For an 8 by 40 thumb the arc is 6 and the shape is 6 by 38, one pixel inside, so its ends
      // are round.
      int arc = Math.min(thumbBounds.width, thumbBounds.height) - 2;
      g2.fillRoundRect(thumbBounds.x + 1, thumbBounds.y + 1, thumbBounds.width - 2, thumbBounds.height - 2, arc, arc);
    } finally {
      g2.dispose();
    }
  }

  /**
   * @return A button that takes no space.
   */
  private static JButton createEmptyButton() {
    JButton button = new JButton();
    Dimension zero = new Dimension(0, 0);
    button.setPreferredSize(zero);
    button.setMinimumSize(zero);
    button.setMaximumSize(zero);
    return button;
  }
}
