package com.valtevik.tasks.view;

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
 * A panel implementing the Scrollable interface, to be placed inside a JScrollPane.
 * 
 * Key Features:
 * - Tracks the viewport width when the viewport is at least as wide as the panel's
 *   minimum width, and the viewport height when it is at least as tall as the panel's
 *   preferred height.
 * - Adjusts the preferred width to the viewport's width, but not below the minimum width.
 * - Unit and block scrolling increments based on the default label font, for both
 *   horizontal and vertical directions.
 */
public class ScrollablePanel extends JPanel implements Scrollable {

  /**
   * The unit increment for horizontal scrolling: the width of a "W" character
   * in the default label font.
   */
  private static final int UNIT_SCROLL_INCREMENT_HORIZONTAL;

  /**
   * The unit increment for vertical scrolling: the height of a text line
   * in the default label font.
   */
  private static final int UNIT_SCROLL_INCREMENT_VERTICAL;
  
  /**
   * The parent scroll pane that contains this panel. Its viewport is used to compute
   * the preferred size and the viewport tracking.
   */
  private final JScrollPane parentScrollPane;

  // Initialize the unit scroll increments based on the font metrics of the label
  static {
    // The font comes from a fresh label, so it follows the look and feel active when the class is
    // first loaded; later font changes do not update these increments.
    JLabel label = new JLabel("");
    FontMetrics fontMetrics = label.getFontMetrics(label.getFont());
    
    // Calculate the horizontal scroll increment based on the width of an "W" character
    UNIT_SCROLL_INCREMENT_HORIZONTAL = fontMetrics.charWidth('W');
    
    // Calculate the vertical scroll increment based on the height of a single row
    UNIT_SCROLL_INCREMENT_VERTICAL = fontMetrics.getHeight();
  }

  /**
   * Returns the unit scroll increment based on the orientation.
   * 
   * @param orientation The orientation of the scroll, either SwingConstants.HORIZONTAL or SwingConstants.VERTICAL.
   * @return The unit scroll increment for the given orientation.
   */
  private static int getUnitScroll(int orientation) {
    // If the orientation is horizontal, return the horizontal increment, else return the vertical increment
    return orientation == SwingConstants.HORIZONTAL ? UNIT_SCROLL_INCREMENT_HORIZONTAL : UNIT_SCROLL_INCREMENT_VERTICAL;
  }

  /**
   * Constructor that initializes the panel with a specific parent scroll pane.
   * 
   * @param parentScrollPane The parent scroll pane used for managing scrolling behavior.
   */
  public ScrollablePanel(JScrollPane parentScrollPane) {
    // BorderLayout lets a single child fill the panel so that it takes the width computed below.
    super(new BorderLayout()); // Initialize the panel with a BorderLayout
    this.parentScrollPane = parentScrollPane; // Set the parent scroll pane
  }

  /**
   * Returns the preferred size of the panel. If the preferred size is not explicitly set,
   * it adjusts the panel's width based on the viewport size, ensuring the size is at least
   * as large as its minimum size.
   * 
   * @return The preferred size of the panel.
   */
  @Override
  public Dimension getPreferredSize() {
    // Only the width is replaced; the height stays the content's preferred height, so vertical
    // scrolling appears when the content is taller than the viewport.
    Dimension preferredSize = super.getPreferredSize(); // Get the default preferred size from the superclass

    // If the preferred size is not set, adjust the width based on the viewport's size
    if (! isPreferredSizeSet()) {
      JViewport viewport = this.parentScrollPane.getViewport(); // Get the viewport from the parent scroll pane
      if (viewport != null) {
        int vpWidth = viewport.getWidth(); // Get the viewport width
        // Clamping to the minimum width keeps the content from being squeezed; for example, with a
        // 200 px viewport and a 300 px minimum width, the preferred width is 300 and a horizontal
        // scroll bar appears.
        Dimension minSize = getMinimumSize(); // Get the minimum size of the panel

        // If the viewport width is smaller than the minimum width, set the width to the minimum
        preferredSize.width = vpWidth < minSize.width ? minSize.width : vpWidth;
      }
    }

    return preferredSize; // Return the adjusted preferred size
  }

  /**
   * Returns the preferred size of the viewport for this panel. This is the same as the
   * preferred size of the panel itself.
   * 
   * @return The preferred size of the viewport.
   */
  @Override
  public Dimension getPreferredScrollableViewportSize() {
    // Because this follows getPreferredSize, the scroll pane asks for the viewport-based width
    // instead of the content's natural width.
    return getPreferredSize(); // The viewport size is the same as the preferred panel size
  }

  /**
   * Returns whether the panel should track the width of the viewport. This is true if the
   * viewport width is at least as wide as the panel's minimum width.
   * 
   * @return True if the panel should track the viewport width, false otherwise.
   */
  @Override
  public boolean getScrollableTracksViewportWidth() {
    JViewport viewport = this.parentScrollPane.getViewport(); // Get the viewport from the parent scroll pane
    // Tracking stops once the viewport is narrower than the minimum width, which matches the clamp
    // in getPreferredSize so horizontal scrolling takes over at the same threshold. When there is
    // no viewport, the panel does not track.
    return viewport != null ? viewport.getWidth() >= getMinimumSize().width : false; // Return true if the viewport is wide enough
  }

  /**
   * Returns whether the panel should track the height of the viewport. This is true if the
   * viewport height is at least as tall as the panel's preferred height.
   * 
   * @return True if the panel should track the viewport height, false otherwise.
   */
  @Override
  public boolean getScrollableTracksViewportHeight() {
    JViewport viewport = this.parentScrollPane.getViewport(); // Get the viewport from the parent scroll pane
    // Unlike the width, the height is not squeezed: once the viewport is shorter than the
    // preferred height, the panel keeps its own height and scrolls.
    return viewport != null ? viewport.getHeight() >= getPreferredSize().height : false; // Return true if the viewport is tall enough
  }

  /**
   * Returns the unit scroll increment for the given orientation and scroll direction.
   * 
   * @param visibleRect The visible rectangle of the viewport.
   * @param orientation The orientation of the scroll, either SwingConstants.HORIZONTAL or SwingConstants.VERTICAL.
   * @param direction The direction of the scroll (up, down, left, or right).
   * @return The unit scroll increment for the given orientation.
   */
  @Override
  public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
    // The increment ignores the visible rectangle and direction, so each step is a fixed amount:
    // one "W" width horizontally or one text line vertically.
    return getUnitScroll(orientation); // Use the helper method to return the correct unit scroll increment
  }

  /**
   * Returns the block scroll increment for the given orientation and scroll direction.
   * The block scroll increment is three times the unit scroll increment.
   * 
   * @param visibleRect The visible rectangle of the viewport.
   * @param orientation The orientation of the scroll, either SwingConstants.HORIZONTAL or SwingConstants.VERTICAL.
   * @param direction The direction of the scroll (up, down, left, or right).
   * @return The block scroll increment for the given orientation.
   */
  @Override
  public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
    // For example, with a 16 px line height, a block scroll moves 48 px.
    return 3 * getUnitScroll(orientation); // Return 3 times the unit scroll increment for block scrolling
  }
  
}
