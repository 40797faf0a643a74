package com.valtevik.notifications.connection;

/**
 * Where and how to reach the notifications server.
 */
public interface IServerConnectionInfo {

  /**
   * @return The server URL.
   */
  String getUrl();

  /**
   * @return The socket.io path on the server.
   */
  String getPath();

  /**
   * @return The socket.io namespace.
   */
  String getNamespace();

  /**
   * @return The proxy to connect through, <code>null</code> for a direct connection.
   */
  ProxyWithAuthInfo getProxy();
}
