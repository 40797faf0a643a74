package com.valtevik.notifications.listeners;

/**
 * Told when a client connects or disconnects.
 */
public interface IClientConnectionListener {

  /**
   * The connection events.
   */
  enum ConnectionEvent {
    /**
     * These are the only two events defined, so a listener has no third state to handle.
     */
    CONNECTED,
    DISCONNECTED
  }

  /**
   * @param event The connection event.
   */
  void stateChanged(ConnectionEvent event);
}
