package com.valtevik.connection.operation.listener;

import com.valtevik.project.ProjectInfo;

import java.util.List;

/**
 * Listener for the request that retrieves the projects.
 */
public interface RetrieveProjectsRequestListener extends ServerRequestListener {

  /**
   * @param refreshTime The interval, in milliseconds, the server asks the client to wait between
   * two such requests.
   */
  void setRefreshTime(int refreshTime);

  /**
   * @param projects The projects the user can access.
   */
  void projectsRetrieved(List<ProjectInfo> projects);
}
