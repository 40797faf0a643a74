/*
 * Checked base for failed server requests: ServerOperationException and ServerConnectionException
 * extend it, and ServerRequestListener.requestFailed receives it.
 */
package com.valtevik.connection.operation.exception;

/**
 * A request made to the server failed.
 */
public class ServerRequestException extends Exception {

  private static final long serialVersionUID = 1L;

  public ServerRequestException() {
    super();
  }

  public ServerRequestException(String message) {
    super(message);
  }

  /**
   * The message becomes the cause's toString, or null for a null cause.
   */
  public ServerRequestException(Throwable cause) {
    super(cause);
  }

  public ServerRequestException(String message, Throwable cause) {
    super(message, cause);
  }
}
