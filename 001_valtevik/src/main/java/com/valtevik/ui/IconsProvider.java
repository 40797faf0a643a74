package com.valtevik.ui;

import com.valtevik.tasks.ReviewContributeTasksPluginExtension;

import java.net.URL;

import javax.swing.ImageIcon;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.exml.workspace.api.standalone.StandalonePluginWorkspace;
import ro.sync.exml.workspace.api.util.ColorTheme;
import ro.sync.ui.Icons;

/**
 * Provides the icons used in the plugin's UI.
 *
 */

public class IconsProvider {
  
  /**
   * Logger for logging.
   */
  private static final Logger log = LoggerFactory.getLogger(IconsProvider.class);

  /**
   * Singleton instance. 
   */
  private static IconsProvider instance;

  /**
   * <p>Constructor.</p>
   * Private constructor to prevent instantiation of the class from other classes.
   */
  private IconsProvider() {
    //Nothing here.
  }

  /**
   * @return the singleton instance of the class.
   */
  public static synchronized IconsProvider getInstance() {
    // Lazy creation, made thread-safe by the synchronized method.
    if (instance == null) {
      instance = new IconsProvider();
    }
    return instance;
  }

  /**
   * Create an ImageIcon from an icon path. 
   *
   * @param iconPath the path of the icon.
   * 
   * @return an image icon.
   */
  public ImageIcon getIcon(String iconPath) {
    ImageIcon icon = null;
    if (iconPath != null) {
      // The path is resolved against this class, so a path without a leading slash is taken
      // relative to the com.valtevik.ui package.
      URL iconURL = this.getClass().getResource(iconPath);

      if (iconURL != null) {
        icon = Icons.getIcon(iconURL.toString());
      } else {
        // A missing resource is logged and null returned; callers such as setIcon accept null and
        // show no icon.
        log.error("Wrong path for icon: " + iconPath);
      }
    }
    return icon;
  }
  
  /**
   * Create an ImageIcon from an icon path but the returned icon can be animated if the icon
   * have a GIF extension and only if the current theme is known and not dark, otherwise ValteVik theme icon is returned.
   * 
   * @param iconPath The path of the icon.
   * 
   * @return An image icon.
   */
  public ImageIcon getAnimatedIcon(String iconPath) {
    ImageIcon icon = null;
    if (iconPath != null) {
      // Get the color theme of the application.
      StandalonePluginWorkspace pluginWorkspaceAccess = 
          ReviewContributeTasksPluginExtension.getPluginWorkspaceAccess();
      // With no workspace (for example outside the application) the theme is unknown and the
      // themed static icon is used.
      ColorTheme colorTheme = pluginWorkspaceAccess == null ? null : pluginWorkspaceAccess.getColorTheme();

      // Dark and high-contrast themes, and an unknown theme, get the icon through Icons.getIcon,
      // which the application can adjust to its theme.
      if (colorTheme == null 
          || colorTheme.isDarkTheme() 
          || colorTheme.isHighContrastTheme() 
          || colorTheme.isHighContrastWhiteTheme()) {
        icon = this.getIcon(iconPath);
      } else {
        URL iconURL = this.getClass().getResource(iconPath);

        if (iconURL != null) {
          // A plain ImageIcon built from the URL keeps GIF animation, which the themed path is not
          // relied on to do.
          icon = new ImageIcon(iconURL);
        } else {
          log.error("Wrong path for icon: " + iconPath);
        }
      }
    }
    return icon;
  }
}
