package com.valtevik.connection.operation.listener;

import com.valtevik.project.ProjectBranchesInfo;

/**
 * Listener for the request that retrieves the branches of a project.
 */
public interface RetrieveProjectBranchesRequestListener extends ServerRequestListener {

  /**
   * @param refreshTime The interval, in milliseconds, the server asks the client to wait between
   * two such requests.
   */
  void setRefreshTime(int refreshTime);

  /**
   * @param branches The branches.
   */
  void projectBranchesRetrieved(ProjectBranchesInfo branches);
}
