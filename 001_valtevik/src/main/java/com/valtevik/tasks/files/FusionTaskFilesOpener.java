package com.valtevik.tasks.files;

import com.valtevik.files.FusionUrlUtil;
import com.valtevik.tasks.view.task.RemoteTask;

import java.net.MalformedURLException;
import java.net.URL;

import ro.sync.exml.workspace.api.PluginWorkspaceProvider;

/**
 * Opens the context map of a Fusion task.
 * 
 *
 */
public class FusionTaskFilesOpener {
  
  /**
   * The remote task.
   */
  private RemoteTask task;
  
  /**
   * The connection server URL.
   */
  private String connectionServerUrl;
  
  /**
   * Constructor.
   * 
   * @param task The remote task.
   * @param connectionServerUrl The connection server URL.
   */
  public FusionTaskFilesOpener(final RemoteTask task, final String connectionServerUrl) {
    this.task = task;
    this.connectionServerUrl = connectionServerUrl;
  }

  /**
   * Open the context map of the task.
   */
	public void openContextMap() {
    // The open runs off the calling thread, so the caller does not wait for it; exceptions end
    // only this thread.
    new Thread() {
      @Override
      public void run() {
        // Tasks without a context map open nothing.
        if (task.includesContextMap()) {
          String mapEndpoint = task.getMapServerRelativeBrowserUrl();
          // The map path is relative to the server, so it is appended to the connection server
          // URL.
          String contextMapUrl = connectionServerUrl + mapEndpoint;

          try {
            URL fusionUrl = FusionUrlUtil.getFusionTaskUrlFromBrowserUrl(new URL(contextMapUrl));
            PluginWorkspaceProvider.getPluginWorkspace().open(fusionUrl);
          } catch (MalformedURLException e1) {
            // Should never happen.
            throw new RuntimeException(e1);
          }
        }
      }
    }.start();
  }
}
