package com.valtevik.connection.operation.exception;

import com.valtevik.connection.operation.OperationType;
import com.valtevik.ui.MessagesProvider;

import java.net.HttpURLConnection;

/**
 * The server refused the request because the authentication data expired (HTTP 401).
 */
public class AuthDataExpiredException extends ServerOperationException {

  private static final long serialVersionUID = 1L;

  public AuthDataExpiredException() {
    // Always CONNECT, status 401 and no cause; the text comes from the "session_expired" message.
    super(OperationType.CONNECT, MessagesProvider.getInstance().getMessage("session_expired"), 
        null, HttpURLConnection.HTTP_UNAUTHORIZED);
  }
}
