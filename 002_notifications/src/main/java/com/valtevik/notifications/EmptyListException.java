package com.valtevik.notifications;

/**
 * Thrown when a subscription is requested for no listener.
 */
public class EmptyListException extends Exception {

  /**
   * Fixed so that serialized instances stay readable after the class changes.
   */
  private static final long serialVersionUID = 1L;
}
