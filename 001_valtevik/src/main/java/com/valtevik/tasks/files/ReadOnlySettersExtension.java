/*
 * At startup, adds read-only listeners to the main and DITA maps editing areas. One pair covers
 * servers that cannot save Fusion files, and one pair covers documents whose lock is suppressed
 * because they are idle. Each area needs its own listener, since a listener looks up the editor
 * only in the area it was built with.
 */
package com.valtevik.tasks.files;

import com.valtevik.DeprecatedSingletons;
import com.valtevik.connection.ServerVersionProvider;
import com.valtevik.tasks.connection.requests.AuthenticationInfoManager;
import com.valtevik.tasks.files.idle.IdleTracker;

import ro.sync.exml.plugin.PluginContext;
import ro.sync.exml.plugin.workspace.WorkspaceAccessPluginExtension;
import ro.sync.exml.workspace.api.standalone.StandalonePluginWorkspace;

public class ReadOnlySettersExtension implements WorkspaceAccessPluginExtension {
  
  /**
   * Used here only to build the server version provider.
   */
  @PluginContext
  private AuthenticationInfoManager authenticationInfoManager = DeprecatedSingletons.getAuthenticationInfoManager();
  
  @PluginContext
  private IdleTracker idleTracker = DeprecatedSingletons.getIdleTracker();
  
  @Override
  public void applicationStarted(StandalonePluginWorkspace pluginWorkspaceAccess) {
    // Both compatibility listeners share one version provider.
    ServerVersionProvider serverVersionProvider = new ServerVersionProvider(authenticationInfoManager);
    // Add read-only change listener for server compatibility
    pluginWorkspaceAccess.addEditorChangeListener(
        new ReadOnlySetterForIncompatibleServer(StandalonePluginWorkspace.MAIN_EDITING_AREA, serverVersionProvider),
        StandalonePluginWorkspace.MAIN_EDITING_AREA);
    pluginWorkspaceAccess.addEditorChangeListener(
        new ReadOnlySetterForIncompatibleServer(StandalonePluginWorkspace.DITA_MAPS_EDITING_AREA, serverVersionProvider),
        StandalonePluginWorkspace.DITA_MAPS_EDITING_AREA);
    
    // One suppressor over the shared idle tracker serves both lock-suppression listeners. The lock
    // handler factory builds its own suppressor over the same tracker, so the read-only state and
    // lock renewal follow the same idle check.
    FusionLockSuppressor fusionLockSuppressor = new FusionLockSuppressor(idleTracker);
    
    // Add read-only change listener for suppressed locks for editors 
    pluginWorkspaceAccess.addEditorChangeListener(new ReadOnlySetterForLockSuppression(
        StandalonePluginWorkspace.MAIN_EDITING_AREA, 
        fusionLockSuppressor), StandalonePluginWorkspace.MAIN_EDITING_AREA);
    pluginWorkspaceAccess.addEditorChangeListener(new ReadOnlySetterForLockSuppression(
        StandalonePluginWorkspace.DITA_MAPS_EDITING_AREA, 
        fusionLockSuppressor), StandalonePluginWorkspace.DITA_MAPS_EDITING_AREA);
  }

  @Override
  public boolean applicationClosing() {
    // Returning true never blocks closing, and no listener is removed here.
    return true;
  }

}
