package com.valtevik.notifications;

import com.valtevik.notifications.listeners.IClientConnectionListener;

/**
 * A client of the notifications server: connects, disconnects and reports its connection state.
 */
public interface IClient {

  /**
   * Connects to the notifications server.
   */
  void connect();

  /**
   * Disconnects from the notifications server.
   */
  void disconnect();

  /**
   * @return <code>true</code> if the client is connected and authenticated.
   */
  boolean isConnected();

  /**
   * @param listener Listener notified when the client connects or disconnects.
   */
  void addConnectionListener(IClientConnectionListener listener);

  /**
   * @param listener The listener to remove.
   */
  void removeConnectionListener(IClientConnectionListener listener);
}
