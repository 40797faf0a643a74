package com.valtevik.controller;

import com.valtevik.connection.operation.OperationType;
import com.valtevik.connection.operation.exception.ServerOperationException;
import com.valtevik.connection.operation.exception.ServerRequestException;
import com.valtevik.view.dpi.ResultsViewDPI;

/**
 * Handles the errors for a particular panel.
 *
 */
public interface ErrorHandler {

  /**
   * Handles a server request exception. In this context, non-server direct exceptions 
   * like ConcurrentModificationException when modifying the Tasks table 
   * (for which we keep logs support) or other generic errors 
   * that require logging is a server request exception.
   * 
   * @param ex The server request exception.
   * @param operationType The operation type.
   * @param changeBeingProcessed Uid or name of the change being processed when the problem occurred.
   * @param showOkButton <code>true</code> to show a dialog 
   * 	(for errors resulting from user actions and not after a refresh)
   */
  public void handleServerRequestException(ServerRequestException ex, String operationType, 
	      String changeBeingProcessed, boolean showOkButton);

  /**
   * Clears any present errors, be they shown on the current panel or not.
   */
  public void clearErrors();
  
  /**
   * Removes the error with the message specified through parameter.
   * 
   * @param exceptionMessage the message of the error that will be removed.
   */
  public void removeError(String exceptionMessage);
  
  /**
   * Selects a specific error.
   * 
   * @param resultView
   * 			view object
   */
  public void selectError(ResultsViewDPI resultView);

  
  /**
   * Adds a warning, presented to users who can then choose to dismiss it.
   * 
   * @param details The warning details
   * @param operationType One of the values from {@link OperationType}.
   * @param ex Server request exception
   * @param changeBeingProcessed Uid or name of the change being processed when the problem occurred.
   * @param status Status
   */
  public void addWarning(String details, OperationType operationType, ServerOperationException ex, String changeBeingProcessed, String status);
  
}
