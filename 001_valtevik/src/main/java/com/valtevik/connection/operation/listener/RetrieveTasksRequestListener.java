package com.valtevik.connection.operation.listener;

import com.valtevik.tasks.view.task.RemoteTask;

import java.util.List;

/**
 * Listener for the request that retrieves the tasks.
 */
public interface RetrieveTasksRequestListener extends ServerRequestListener {

  /**
   * @param refreshTime The interval, in milliseconds, the server asks the client to wait between
   * two such requests.
   */
  void setRefreshTime(int refreshTime);

  /**
   * @param tasks The tasks, may be <code>null</code>.
   */
  void tasksRetrieved(List<RemoteTask> tasks);
}
