package com.valtevik.connection.operation.listener;

import com.valtevik.connection.operation.exception.ServerOperationException;
import com.valtevik.tasks.view.task.RemoteTask;

/**
 * Listener for the request that uploads a task.
 */
public interface UploadTaskRequestListener extends ServerRequestListener {

  /**
   * @param task The uploaded task.
   */
  void tasksUploaded(RemoteTask task);

  /**
   * Presents a problem that did not stop the upload.
   * 
   * @param ex The problem.
   */
  void presentWarning(ServerOperationException ex);
}
