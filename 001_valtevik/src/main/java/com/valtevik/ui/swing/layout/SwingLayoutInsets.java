/*
 * Named pixel spacings for Swing layouts: margins for root and nested containers, gaps before
 * sections, and gaps between unrelated, related or subordinate controls.
 */
package com.valtevik.ui.swing.layout;

public interface SwingLayoutInsets {

  public static final int CONTAINER_ROOT__MARGIN = 11;
  public static final int CONTAINER__MARGIN = 9;
  public static final int CONTAINER__MARGIN_SMALL = 3;
  public static final int SECTION__BEFORE_INSETS = 16;
  public static final int SECTION__EXTRA_BEFORE_INSETS = 25;
  public static final int CONTROLS_UNRELATED__INSETS = 11;
  public static final int CONTROLS_RELATED__INSETS = 7;
  public static final int CONTROLS_SUBORDINATE__INSETS = 5;
}
