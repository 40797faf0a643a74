package com.valtevik.notifications;

/**
 * Thrown when a subscription cannot be made.
 */
public class SubscribeException extends Exception {

  /**
   * Fixed so that serialized instances stay readable after the class changes.
   */
  private static final long serialVersionUID = 1L;

  /**
   * Constructor.
   */
  public SubscribeException() {
    super();
  }

  /**
   * @param message The reason.
   */
  public SubscribeException(String message) {
    super(message);
  }
}
