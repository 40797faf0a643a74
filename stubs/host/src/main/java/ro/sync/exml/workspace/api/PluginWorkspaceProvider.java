// Stands in for the host's API (written from the plug-in's call sites).
package ro.sync.exml.workspace.api;

/**
 * Static access to the workspace.
 */
public class PluginWorkspaceProvider {
  private static volatile PluginWorkspace pluginWorkspace;

  private PluginWorkspaceProvider() {
  }

  public static PluginWorkspace getPluginWorkspace() {
    return pluginWorkspace;
  }

  /**
   * Set by the host when it starts.
   */
  public static void setPluginWorkspace(PluginWorkspace workspace) {
    pluginWorkspace = workspace;
  }
}
