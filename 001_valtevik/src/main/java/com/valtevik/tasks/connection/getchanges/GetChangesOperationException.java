package com.valtevik.tasks.connection.getchanges;

/**
 * The changes of a task could not be applied to a file or resource.
 */
public class GetChangesOperationException extends Exception {

  /**
   * Constructor.
   * 
   * @param message The message presented to the user.
   */
  public GetChangesOperationException(String message) {
    // Used when there is no underlying exception to carry; the message alone must explain the
    // failure.
    super(message);
  }

  /**
   * Constructor.
   * 
   * @param message The message presented to the user.
   * @param cause   The cause.
   */
  public GetChangesOperationException(String message, Throwable cause) {
    // The cause keeps the underlying failure for the log, while the message stays readable for the
    // user.
    super(message, cause);
  }
}
