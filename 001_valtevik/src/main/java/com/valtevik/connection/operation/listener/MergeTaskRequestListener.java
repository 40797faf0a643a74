package com.valtevik.connection.operation.listener;

import com.valtevik.connection.operation.exception.ServerOperationException;

/**
 * Listener for the "Get changes" operation of a task.
 */
public interface MergeTaskRequestListener extends ServerRequestListener {

  /**
   * @param status The progress text.
   */
  void updateProgressStatus(String status);

  /**
   * The merge application is about to open.
   */
  void mergeApplicationWillStart();

  /**
   * The merge of the files is about to start.
   */
  void mergeOperationWillStart();

  /**
   * The merge of the files ended.
   */
  void mergeOperationEnded();

  /**
   * The progress can be closed.
   */
  void closeProgress();

  /**
   * Presents a problem that did not stop the operation.
   * 
   * @param ex The problem.
   */
  void presentWarning(ServerOperationException ex);
}
