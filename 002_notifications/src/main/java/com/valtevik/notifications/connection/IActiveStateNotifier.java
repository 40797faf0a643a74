package com.valtevik.notifications.connection;

/**
 * Told when the application becomes active or inactive.
 */
public interface IActiveStateNotifier {

  /**
   * @param active <code>true</code> if the application became active.
   */
  void activeStateChanged(boolean active);
}
