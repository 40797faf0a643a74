package com.valtevik.connection.operation.listener;

/**
 * Listener for the request that creates a folder in a project.
 */
public interface NewFolderRequestListener extends ServerRequestListener {

  /**
   * @param refreshTime The interval, in milliseconds, the server asks the client to wait between
   * two such requests.
   */
  void setRefreshTime(int refreshTime);

  /**
   * @param path The path of the created folder, relative to the project root.
   */
  void newFolderCreated(String path);
}
