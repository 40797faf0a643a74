package com.valtevik.tasks.ui;

import com.valtevik.tasks.ReviewContributeTasksPluginExtension;

import ro.sync.exml.workspace.api.PluginResourceBundle;
import ro.sync.exml.workspace.api.standalone.StandalonePluginWorkspace;

/**
 * Accesses the plugin's resource bundle.
 */
public class MessagesProvider {

  /**
   * The instance.
   */
  private static MessagesProvider instance;

  /**
   * Private constructor.
   */
  private MessagesProvider() {}

  /**
   * Get the instance.
   * 
   * @return The instance.
   */
  public static synchronized MessagesProvider getInstance() {
    if (instance == null) {
      instance = new MessagesProvider();
    }

    return instance;
  }

  /**
   * Access the plugin's resource bundle.
   * 
   * @param tag The message tag.
   * 
   * @return The message.
   */
  public String getMessage(String tag) {
    // Falls back to the tag itself when the workspace or its bundle is missing, e.g. before the
    // plugin is started.
    String message = tag;
    StandalonePluginWorkspace pluginWorkspaceAccess = ReviewContributeTasksPluginExtension.getPluginWorkspaceAccess();
    if (pluginWorkspaceAccess != null) {
      PluginResourceBundle bundle = pluginWorkspaceAccess.getResourceBundle();
      if (bundle != null) {
        // The bundle's result is returned as is, with no fallback for an unknown tag.
        message = bundle.getMessage(tag);
      }
    }
    return message;
  }
}
