package com.valtevik.view;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Rectangle;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;

/**
 * Panel placed inside a scroll pane, which follows the size of the scroll pane viewport.
 */
public class ScrollablePanel extends JPanel implements Scrollable {
  
  /**
   * An opinionated constant to how much the scrollbars should scroll at 
   * each click. This will be used by up and down arrows.
   */
  private static final int UNIT_SCROLL_INCREMENT_HORIZONTAL;
  private static final int UNIT_SCROLL_INCREMENT_VERTICAL;
  

  static {
    // The increments are measured once, from the default label font, when the class is loaded, so
    // later font or look-and-feel changes do not alter them.
    JLabel label = new JLabel("");
    FontMetrics fontMetrics = label.getFontMetrics(label.getFont());
    // The width of 'W', a wide glyph, is used so that one horizontal step moves about one
    // character.
    UNIT_SCROLL_INCREMENT_HORIZONTAL = fontMetrics.charWidth('W');
    UNIT_SCROLL_INCREMENT_VERTICAL = fontMetrics.getHeight();
  }
  
  /**
   * Return the constant known as an optimal scroll unit increment
   * 
   * @param orientation - either SwingConstants.HORIZONTAL
   *  or SwingConstants.VERTICAL
   *  
   * @return the unit increment value
   */
  private static int getUnitScroll(int orientation) {
    // Any orientation other than HORIZONTAL gets the vertical increment.
    return orientation == SwingConstants.HORIZONTAL ? 
        UNIT_SCROLL_INCREMENT_HORIZONTAL : UNIT_SCROLL_INCREMENT_VERTICAL;
  }
  
  /** 
   * The scroll pane. 
   */
  private final JScrollPane parentScrollPane;
  
  /**
   * Constructor.
   * 
   * @param parentScrollPane    The scroll pane containing this panel.
   */
  public ScrollablePanel(JScrollPane parentScrollPane) {
    super(new BorderLayout());
    
    this.parentScrollPane = parentScrollPane;
  }
  
  /**
   * {@inheritDoc} 
   */
  @Override
  public Dimension getPreferredSize() {
    Dimension preferredSize = super.getPreferredSize();
    // An explicitly set preferred size is returned unchanged; only the computed size is adjusted
    // to the viewport.
    if (!isPreferredSizeSet()) {
      JViewport viewport = parentScrollPane.getViewport();
      // If we're in a viewport, the preferred width is the viewport width,
      // but never less than the minimum width of the panel.
      if (viewport != null) {
        int vpWidth = viewport.getWidth();
        Dimension minSize = getMinimumSize();
        // For example, a viewport 300 wide with a minimum width of 450 gives a preferred width of
        // 450, so the horizontal scrollbar appears instead of the content being squeezed.
        preferredSize.width = (vpWidth < minSize.width) ? minSize.width : vpWidth;
      }
    }
    
    return preferredSize;
  }

  /**
   * {@inheritDoc} 
   */
  @Override
  public Dimension getPreferredScrollableViewportSize() {
    // The panel asks for its preferred size, which already follows the viewport width.
    return getPreferredSize();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean getScrollableTracksViewportWidth() {
    // This method returns true if the parent scroll panel has a width bigger than the panel minimal size.
    JViewport viewport = parentScrollPane.getViewport();
    // The panel stretches to the viewport width only while the viewport is at least as wide as the
    // minimum width; below that it keeps its own width and scrolls horizontally.
    return viewport != null && viewport.getWidth() >= getMinimumSize().width;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean getScrollableTracksViewportHeight() {
    // This method returns true if the parent scroll panel has a height bigger than the panel minimal size.
    JViewport viewport = parentScrollPane.getViewport();
    // Same rule for height: below the minimum height the panel scrolls vertically instead of
    // shrinking.
    return viewport != null && viewport.getHeight() >= getMinimumSize().height;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getScrollableUnitIncrement(Rectangle visibleRect, 
                                        int orientation, int direction) {
    return getUnitScroll(orientation);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getScrollableBlockIncrement(Rectangle visibleRect, 
                                         int orientation, int direction) {
    // One page step is three unit steps, for example three line heights vertically.
    return getUnitScroll(orientation) * 3;
  }
}
