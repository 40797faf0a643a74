// Stands in for the host's API (written from the plug-in's call sites).
package ro.sync.exml.plugin.lock;

import java.net.URL;

/**
 * Locks the resources of a protocol while they are open in editors.
 */
public interface LockHandler {
  void unlock(URL resource) throws LockException;

  void updateLock(URL resource, int timeoutSeconds) throws LockException;

  boolean isLockEnabled();

  boolean isSaveAllowed(URL resource, int timeoutSeconds);
}
