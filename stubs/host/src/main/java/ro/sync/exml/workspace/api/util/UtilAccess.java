// Stands in for the host's API (written from the plug-in's call sites).
package ro.sync.exml.workspace.api.util;

import java.io.File;
import java.net.URL;

/**
 * Utility methods of the workspace.
 */
public interface UtilAccess {
  /**
   * @return The local file of a file: URL, or <code>null</code>.
   */
  File locateFile(URL url);
}
