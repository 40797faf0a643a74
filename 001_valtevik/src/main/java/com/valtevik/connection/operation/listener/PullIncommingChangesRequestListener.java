package com.valtevik.connection.operation.listener;

import com.valtevik.connection.operation.response.PullIncommingChangesResponse;

/**
 * Listener for the request that pulls the incoming commits.
 */
public interface PullIncommingChangesRequestListener extends ServerRequestListener {

  /**
   * @param refreshTime The interval, in milliseconds, the server asks the client to wait between
   * two such requests.
   */
  void setRefreshTime(int refreshTime);

  /**
   * @param status The result of the pull.
   */
  void statusRetrieved(PullIncommingChangesResponse status);
}
