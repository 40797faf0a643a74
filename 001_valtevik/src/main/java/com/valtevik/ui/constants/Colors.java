package com.valtevik.ui.constants;

import com.valtevik.tasks.options.OptionsManager;

import java.awt.Color;

import javax.swing.UIManager;

import ro.sync.exml.workspace.api.util.ColorTheme;

/**
 * Colors used in the UI.
 */
public class Colors {

  private Colors() {
    // do not call
  }

  /**
   * Switches the warning colors to their dark/high contrast variants when such a theme is active.
   * 
   * @param colorTheme The current color theme, may be <code>null</code>.
   */
  public static void updateColorsByTheme(ColorTheme colorTheme) {
    if (colorTheme != null && (colorTheme.isDarkTheme() || colorTheme.isHighContrastTheme())) {
      WARNING_FG_COLOR = new Color(0xD8CDA6);
      // Alpha 50 of 255 leaves the pale background mostly transparent, so the dark panel shows
      // through.
      WARNING_BG_COLOR = new Color(252, 248, 227, 50);
      WARNING_BORDER_COLOR = new Color(0xB69C60);
    }
  }

  /**
   * Disabled label foreground color.
   */
  public static final Color DISABLED_FOREGROUND = UIManager.getColor("Label.disabledForeground");

  /**
   * ERROR_COLOR: #d9534f
   */
  public static final Color ERROR_COLOR = new Color(0xd9534f);

  /**
   * Content Fusion WARNING_FG_COLOR: #8a6d3b
   */
  public static Color WARNING_FG_COLOR = new Color(0x8a6d3b);
  
  /**
   * Content Fusion WARNING_BG_COLOR: #fcf8e3
   */
  public static Color WARNING_BG_COLOR = new Color(0xfcf8e3);
  
  /**
   * Content Fusion WARNING_BORDER_COLOR: #faebcc
   */
  public static Color WARNING_BORDER_COLOR = new Color(0xfaebcc);

  /**
   * Info panel border color.
   */
  public static final Color INFO_PANEL_TOP_BORDER = OptionsManager.getInstance().getGlobalColorProperty(
      "ui.view.tabs.border.color", Colors.DISABLED_FOREGROUND);

  /**
   * Task border color.
   */
  public static final Color TASK_BORDER = OptionsManager.getInstance().getGlobalColorProperty("ui.view.tabs.border.color",
      Colors.DISABLED_FOREGROUND);

  /**
   * INACTIVE TEXT COLOR.
   */
  public static final Color INACTIVE_TEXT_COLOR = Colors.DISABLED_FOREGROUND;


  /**
   * The panels background color.
   */
  public static final Color PANELS_BG = OptionsManager.getInstance().getGlobalColorProperty("ui.text.background.color", UIManager.getColor("Panel.background"));


  /**
   * Text color for labels.
   */
  public static final Color LABELS_FG_COLOR = UIManager.getColor("Label.foreground");

  /**
   * The more visible task information messages foreground color.
   */
  public static final Color TASK_INFO_MESSAGES_FG = new Color(INACTIVE_TEXT_COLOR.getRed(), INACTIVE_TEXT_COLOR.getGreen(), INACTIVE_TEXT_COLOR.getBlue(), 200);

  /**
   * Color for hyper links.
   */
  public static final Color LINK_COLOR = OptionsManager.getInstance().getGlobalColorProperty("ui.link.foreground.color", Color.BLUE);

  /**
   * Review box selection color.
   */
  public static final Color SELECTION_COLOR_FOR_PAINT = new Color(TASK_BORDER.getRed(), TASK_BORDER.getGreen(), TASK_BORDER.getBlue(), 120);
  
  
  /**
   * Review box selection with changes color.
   */
  public static final Color TASK_WITH_CHANGES_COLOR_FOR_PAINT = new Color(TASK_BORDER.getRed(), TASK_BORDER.getGreen(), TASK_BORDER.getBlue(), 40);
  
}
