package com.valtevik.tasks.connection.requests;

/**
 * The HTTP methods of the server requests. The names are used as the request method.
 */
public enum ConnectionType {
  /**
   * Renaming a constant changes the method actually sent to the server.
   */
  GET,
  POST,
  PUT,
  DELETE,
  HEAD
}
