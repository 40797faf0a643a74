// Stands in for the host's API (written from the plug-in's call sites).
package ro.sync.io;

import java.io.File;
import java.io.IOException;

/**
 * Creates temporary files.
 */
public class TemporaryFilesFactory {
  private TemporaryFilesFactory() {
  }

  /**
   * @return A new empty folder in the system's temporary folder.
   */
  public static File createTempDir(String prefix, String suffix) throws IOException {
    File dir = File.createTempFile(prefix, suffix);
    if (!dir.delete() || !dir.mkdir()) {
      throw new IOException("Cannot create the temporary folder " + dir);
    }
    return dir;
  }
}
