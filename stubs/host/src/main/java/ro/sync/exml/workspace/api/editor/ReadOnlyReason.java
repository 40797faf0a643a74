// Stands in for the host's API (written from the plug-in's call sites).
package ro.sync.exml.workspace.api.editor;

/**
 * Why an editor page is read-only.
 */
public class ReadOnlyReason {
  private final String message;

  public ReadOnlyReason(String message) {
    this.message = message;
  }

  public String getMessage() {
    return message;
  }
}
