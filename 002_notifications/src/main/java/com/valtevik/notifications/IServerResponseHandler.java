package com.valtevik.notifications;

/**
 * Receives the server's answer to a sent message.
 */
public interface IServerResponseHandler {

  /**
   * @param success <code>true</code> if the server accepted the message.
   * @param response The server's response, may be <code>null</code>.
   */
  void serverResponse(boolean success, Object response);
}
