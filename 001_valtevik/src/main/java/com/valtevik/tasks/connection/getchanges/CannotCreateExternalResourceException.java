package com.valtevik.tasks.connection.getchanges;

/**
 * A resource added by the others cannot be created at its URL, which is not on a local drive.
 * The caller offers to save it in a chosen folder instead.
 */
public class CannotCreateExternalResourceException extends GetChangesOperationException {

  /**
   * Constructor.
   * 
   * @param message The message presented to the user.
   */
  public CannotCreateExternalResourceException(String message) {
    // The message is passed on unchanged to GetChangesOperationException.
    super(message);
  }
}
