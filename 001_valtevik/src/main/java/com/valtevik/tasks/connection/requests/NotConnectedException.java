package com.valtevik.tasks.connection.requests;

import java.io.IOException;

/**
 * A request cannot be made because no server is connected.
 */
public class NotConnectedException extends IOException {

  private static final long serialVersionUID = 1L;

  /**
   * Being an IOException, it goes through the callers' I/O error handling.
   */
  public NotConnectedException() {
    super("Not connected to a server.");
  }
}
