package com.valtevik.tasks.ui;

import com.valtevik.tasks.ReviewContributeTasksPluginExtension;

import java.net.URL;

import javax.swing.ImageIcon;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.exml.workspace.api.standalone.StandalonePluginWorkspace;
import ro.sync.exml.workspace.api.util.ColorTheme;
import ro.sync.ui.Icons;

/**
 * Provides icons depending on the current color theme.
 */
public class IconsProvider {
  /**
   * The logger.
   */
  private static final Logger log = LoggerFactory.getLogger(IconsProvider.class);
  
  /**
   * The instance.
   */
  private static IconsProvider instance;

  /**
   * Private constructor.
   */
  private IconsProvider() {}
  
  /**
   * Get the instance.
   * 
   * @return The instance.
   */
  public static synchronized IconsProvider getInstance() {
    // Lazy creation under the class lock so only one instance is ever built.
    if (instance == null) {
      instance = new IconsProvider();
    }
    
    return instance;
  }
  
  /**
   * Get an icon.
   * 
   * @param path The relative path to file.
   * 
   * @return The image icon.
   */
  public ImageIcon getIcon(String path) {
    ImageIcon imageIcon = null;
    if (path != null) {
      // The path is resolved against this class, so it must start with "/" to be taken from the
      // classpath root.
      URL imageUrl = getClass().getResource(path);
      if (imageUrl != null) {
        imageIcon = Icons.getIcon(imageUrl.toString());
      } else {
        // A missing resource returns null instead of throwing.
        log.error("Wrong path for icon: " + path);
      }
    }
    return imageIcon;
  }
  
  /**
   * Get an animated icon. For dark or high contrast themes, or when no theme
   * is available, the icon is loaded as a regular one.
   * 
   * @param path The relative path to file.
   * 
   * @return The image icon.
   */
  public ImageIcon getAnimatedIcon(String path) {
    ImageIcon imageIcon = null;
    if (path != null) {
      StandalonePluginWorkspace workspaceAccess = ReviewContributeTasksPluginExtension.getPluginWorkspaceAccess();
      ColorTheme colorTheme = workspaceAccess == null ? null : workspaceAccess.getColorTheme();
      // The animated file is loaded directly only for a known light theme; otherwise, including
      // when the workspace is not available yet, it goes through Icons like a static icon.
      if (colorTheme != null && !(colorTheme.isDarkTheme() || 
          colorTheme.isHighContrastTheme() || colorTheme.isHighContrastWhiteTheme())) {
        URL imageUrl = getClass().getResource(path);
        if (imageUrl != null) {
          imageIcon = new ImageIcon(imageUrl);
        } else {
          log.error("Wrong path for icon: " + path);
        }
      } else {
        imageIcon = getIcon(path);
      }
    }
    return imageIcon;
  }
}
