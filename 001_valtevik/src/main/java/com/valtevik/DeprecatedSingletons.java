/*
 * Holds one idle tracker, one authentication info manager and one fusion locker, each built once
 * when the class is initialized; the static getters return those same instances, so every caller
 * shares their state.
 */
package com.valtevik;

import com.valtevik.tasks.connection.requests.AuthenticationInfoManager;
import com.valtevik.tasks.files.idle.IdleTracker;
import com.valtevik.tasks.files.locking.FusionLocker;

/**
 * Root for the singletons.
 */
public class DeprecatedSingletons {
  /**
   * Static and final, so none of the three instances is replaced after class initialization.
   */
  private static final IdleTracker idleTracker = new IdleTracker();
  private static final AuthenticationInfoManager authenticationInfoManager = new AuthenticationInfoManager();
  private static final FusionLocker fusionLocker = new FusionLocker();
  
  /**
   * @return The idle tracker
   */
  public static IdleTracker getIdleTracker() {
    return idleTracker;
  }

  /**
   * @return The authentication info manager.
   */
  public static AuthenticationInfoManager getAuthenticationInfoManager() {
    return authenticationInfoManager;
  }
  
  /**
   * @return The fusion locker.
   */
  public static FusionLocker getFusionLocker() {
    return fusionLocker;
  }
}
