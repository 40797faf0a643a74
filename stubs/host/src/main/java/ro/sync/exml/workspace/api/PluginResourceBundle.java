// Stands in for the host's API (written from the plug-in's call sites).
package ro.sync.exml.workspace.api;

/**
 * The plug-in's translated messages.
 */
public interface PluginResourceBundle {
  /**
   * @return The message, or the key itself when there is none.
   */
  String getMessage(String key);
}
