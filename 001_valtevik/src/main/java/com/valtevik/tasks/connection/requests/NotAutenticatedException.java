package com.valtevik.tasks.connection.requests;

import java.io.IOException;

/**
 * The server refused the request because the user is not (or no longer) authenticated.
 */
public class NotAutenticatedException extends IOException {

  private static final long serialVersionUID = 1L;

  /**
   * Constructor.
   * 
   * @param cause The refused request.
   */
  public NotAutenticatedException(Throwable cause) {
    // With a non-null cause, the message is the cause's toString(), so the refused request shows
    // in logs.
    super(cause);
  }
}
