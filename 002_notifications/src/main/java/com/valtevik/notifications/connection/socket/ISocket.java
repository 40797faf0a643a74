package com.valtevik.notifications.connection.socket;

import io.socket.emitter.Emitter;

/**
 * The socket the clients talk through.
 */
public interface ISocket {

  /**
   * @param topic The event.
   * @param listener Its listener.
   * 
   * @return This socket.
   */
  ISocket on(String topic, Emitter.Listener listener);

  /**
   * Removes all listeners of the event.
   * 
   * @param topic The event.
   */
  void off(String topic);

  /**
   * @param topic The event.
   * @param listener The listener to remove.
   */
  void off(String topic, Emitter.Listener listener);

  /**
   * @param topic The event.
   * @param args Its arguments.
   */
  void emit(String topic, Object... args);

  /**
   * Connects the socket.
   */
  void connect();

  /**
   * Disconnects the socket.
   */
  void disconnect();

  /**
   * @return <code>true</code> if the socket is connected.
   */
  boolean isConnected();

  /**
   * @return The socket id.
   */
  String getId();
}
