// Stands in for the host's API (written from the plug-in's call sites).
package ro.sync.exml.workspace.api;

import java.net.URL;

/**
 * The application's workspace.
 */
public interface Workspace {
  /**
   * Closes the editor of the URL, asking to save it when it is modified.
   *
   * @return <code>true</code> if the editor was closed.
   */
  boolean close(URL url);
}
