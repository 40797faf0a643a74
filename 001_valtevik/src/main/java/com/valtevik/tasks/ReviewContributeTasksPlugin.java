package com.valtevik.tasks;

import ro.sync.exml.plugin.Plugin;
import ro.sync.exml.plugin.PluginDescriptor;

/**
 * The plugin class named in the plugin descriptor.
 */
public class ReviewContributeTasksPlugin extends Plugin {

  /**
   * The plugin instance created by the application.
   */
  private static ReviewContributeTasksPlugin instance;

  /**
   * Constructor.
   * 
   * @param descriptor The plugin descriptor.
   */
  public ReviewContributeTasksPlugin(PluginDescriptor descriptor) {
    super(descriptor);
    // Set each time the application creates the plugin. getInstance returns null before that.
    instance = this;
  }

  /**
   * @return The plugin instance.
   */
  public static ReviewContributeTasksPlugin getInstance() {
    return instance;
  }
}
