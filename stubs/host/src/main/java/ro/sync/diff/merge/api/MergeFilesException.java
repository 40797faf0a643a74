// Stands in for the host's API (written from the plug-in's call sites).
package ro.sync.diff.merge.api;

/**
 * The merge failed.
 */
public class MergeFilesException extends Exception {
  public MergeFilesException(String message) {
    super(message);
  }
}
