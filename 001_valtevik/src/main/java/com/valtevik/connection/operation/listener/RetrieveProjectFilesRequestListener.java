package com.valtevik.connection.operation.listener;

import com.valtevik.project.ProjectFileInfo;

import java.util.List;

/**
 * Listener for the request that retrieves the files of a project branch.
 */
public interface RetrieveProjectFilesRequestListener extends ServerRequestListener {

  /**
   * @param refreshTime The interval, in milliseconds, the server asks the client to wait between
   * two such requests.
   */
  void setRefreshTime(int refreshTime);

  /**
   * @param projectFiles The files and folders.
   */
  void projectFilesRetrieved(List<ProjectFileInfo> projectFiles);
}
