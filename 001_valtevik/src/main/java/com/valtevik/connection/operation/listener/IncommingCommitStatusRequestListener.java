package com.valtevik.connection.operation.listener;

import com.valtevik.connection.operation.response.IncommingCommitStatusResponse;

/**
 * Listener for the request that retrieves the commits to pull.
 */
public interface IncommingCommitStatusRequestListener extends ServerRequestListener {

  /**
   * @param refreshTime The interval, in milliseconds, the server asks the client to wait between
   * two such requests.
   */
  void setRefreshTime(int refreshTime);

  /**
   * @param status The status.
   */
  void statusRetrieved(IncommingCommitStatusResponse status);
}
