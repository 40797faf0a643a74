// Stands in for the host's API (written from the plug-in's call sites).
package ro.sync.diff.merge.api;

import java.io.File;

/**
 * The outcome of a merge for one file of the personal (local) side.
 */
public class MergedFileState {
  /**
   * How the merge changed the personal file.
   */
  public enum MergeStatus {
    ADDED,
    DELETED,
    MODIFIED,
    UNMODIFIED
  }

  private final File file;
  private final MergeStatus status;

  /**
   * @param file The personal file, holding the merged content (gone when DELETED).
   * @param status How the merge changed it.
   */
  public MergedFileState(File file, MergeStatus status) {
    this.file = file;
    this.status = status;
  }

  public File getFile() {
    return file;
  }

  public MergeStatus getFileModifiedStatus() {
    return status;
  }
}
