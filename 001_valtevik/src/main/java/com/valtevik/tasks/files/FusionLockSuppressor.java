/*
 * Decides whether locking is off for a Fusion URL, which happens only when the idle tracker
 * reports the document idle, and gives a reason a user can read.
 */
package com.valtevik.tasks.files;

import com.valtevik.tasks.files.idle.IdleTracker;

import java.net.URL;
import java.util.Optional;

class FusionLockSuppressor {
  
  private IdleTracker idleTracker;
  
  public FusionLockSuppressor(IdleTracker idleTracker) {
    this.idleTracker = idleTracker;
  }

  /**
   * An empty result means the lock is not suppressed; the message becomes the editor's read-only
   * reason in ReadOnlySetterForLockSuppression.
   */
  public Optional<String> getSuppressReason(URL fusionUrl) {
    if (idleTracker.isIdle(fusionUrl)) {
      return Optional.of("Document remained idle for too long and is now locked to allow others to edit it. "
          + "Close the editor and reopen it to make it editable.");
    }
    return Optional.empty();
  }

  public boolean isLockSuppressed(URL fusionUrl) {
    return getSuppressReason(fusionUrl).isPresent();
  }

}
