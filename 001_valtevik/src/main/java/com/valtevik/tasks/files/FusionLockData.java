/*
 * Holds one lock record read from the server: the lock owner's id and display name, and how long
 * the lock lives.
 */
package com.valtevik.tasks.files;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Unknown JSON properties are skipped, so extra fields in a server reply do not break reading it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class FusionLockData { // NOSONAR
  private String ownerId;
  private String ownerName;
  private long timeToLive = 0;
  
  public FusionLockData() {}
  
  public FusionLockData(String ownerId, String ownerName, long timeToLive) {
    this.ownerId = ownerId;
    this.ownerName = ownerName;
    this.timeToLive = timeToLive;
  }

  /**
   * FusionLockHandler.updateLock compares this id with the signed-in user's id to tell whether the
   * lock is held by us.
   */
  public String getOwnerId() {
    return ownerId;
  }

  public String getOwnerName() {
    return ownerName;
  }

  public long getTimeToLive() {
    return timeToLive;
  }

  @Override
  public String toString() {
    return "LockData [ownerId: " + ownerId + ", ownerName :" + ownerName + ", expireTime :" + timeToLive + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
  }
}
