package com.valtevik.tasks.packager;

/**
 * A task could not be packaged.
 */
public class TaskPackagerException extends Exception {

  /**
   * Constructor.
   * 
   * @param message The message presented to the user.
   */
  public TaskPackagerException(String message) {
    super(message);
  }

  /**
   * Constructor.
   * 
   * @param message The message presented to the user.
   * @param cause   The cause.
   */
  public TaskPackagerException(String message, Throwable cause) {
    // Keeps the underlying failure in the stack trace while the user sees only the message.
    super(message, cause);
  }
}
