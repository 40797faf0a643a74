// Stands in for the host's API (written from the plug-in's call sites).
package ro.sync.exml.plugin.lock;

/**
 * A lock could not be taken, renewed or released.
 */
public class LockException extends Exception {
  private final String details;

  /**
   * @param message The message.
   * @param fatal <code>true</code> when the lock was refused, <code>false</code> for a failure the host may ignore.
   * @param details Details for the user, may be <code>null</code>.
   */
  public LockException(String message, boolean fatal, String details) {
    // fatal is ignored here; the host's class keeps it.
    super(message);
    this.details = details;
  }

  public String getDetails() {
    return details;
  }
}
