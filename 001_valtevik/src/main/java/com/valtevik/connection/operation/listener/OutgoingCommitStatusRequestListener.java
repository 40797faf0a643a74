package com.valtevik.connection.operation.listener;

import com.valtevik.connection.operation.response.OutgoingCommitStatusResponse;

/**
 * Listener for the request that retrieves the changes to push.
 */
public interface OutgoingCommitStatusRequestListener extends ServerRequestListener {

  /**
   * @param refreshTime The interval, in milliseconds, the server asks the client to wait between
   * two such requests.
   */
  void setRefreshTime(int refreshTime);

  /**
   * @param status The status, may be <code>null</code>.
   */
  void statusRetrieved(OutgoingCommitStatusResponse status);
}
