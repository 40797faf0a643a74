// Stands in for the host's API (written from the plug-in's call sites).
package ro.sync.exml.plugin.workspace;

import ro.sync.exml.workspace.api.standalone.StandalonePluginWorkspace;

/**
 * Called when the application has started and when it closes.
 */
public interface WorkspaceAccessPluginExtension {
  void applicationStarted(StandalonePluginWorkspace pluginWorkspaceAccess);

  /**
   * @return <code>false</code> to veto the closing.
   */
  boolean applicationClosing();
}
