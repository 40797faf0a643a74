package com.valtevik.tasks;

/**
 * Reports an error to the user.
 */
public interface ErrorReporter {

  /**
   * Shows an error.
   * 
   * @param messageKey The key of the error message.
   */
  void showError(String messageKey);
}
