package com.valtevik.connection.operation.listener;

/**
 * Listener for the request that pushes the outgoing changes.
 */
public interface PushOutgoingChangesRequestListener extends ServerRequestListener {

  /**
   * @param refreshTime The interval, in milliseconds, the server asks the client to wait between
   * two such requests.
   */
  void setRefreshTime(int refreshTime);

  /**
   * @param response The response body of the server.
   */
  void statusRetrieved(String response);
}
