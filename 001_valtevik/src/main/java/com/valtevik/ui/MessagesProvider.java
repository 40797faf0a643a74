package com.valtevik.ui;

import com.valtevik.tasks.ReviewContributeTasksPluginExtension;

import ro.sync.exml.workspace.api.PluginResourceBundle;
import ro.sync.exml.workspace.api.standalone.StandalonePluginWorkspace;

/**
 * Provides the messages used in the plugin's UI.
 *
 */

public class MessagesProvider {
  /**
   * Singleton instance. 
   */
  private static MessagesProvider instance;

  /**
   * <p>Constructor.</p>
   * Private constructor to prevent instantiation of the class from other classes.
   */
  private MessagesProvider() {
    //Nothing here.
  }

  /**
   * @return the singleton instance of the class.
   */
  public static synchronized MessagesProvider getInstance() {
    if (instance == null) {
      instance = new MessagesProvider();
    }
    return instance;
  }

  /**
   * Returns a plugin message from the plugin resource bundle.
   * 
   * @param tag Tag to search for.
   * 
   * @return the message from the resource bundle or the given tag if the
   * resource bundle is not available.
   */
  public String getMessage(String tag) {
    // Defaults to the tag itself, so the UI shows the key instead of failing when no workspace or
    // bundle exists.
    String message = tag;
    StandalonePluginWorkspace pluginWorkspaceAccess = 
        ReviewContributeTasksPluginExtension.getPluginWorkspaceAccess();
    if (pluginWorkspaceAccess != null) {
      PluginResourceBundle resourceBundle = pluginWorkspaceAccess.getResourceBundle();
      if (resourceBundle != null) {
        // Whatever the bundle returns for a missing key is passed through unchanged.
        message = resourceBundle.getMessage(tag);
      }
    }
    return message;
  }
}
