package com.valtevik.connection.operation.listener;

import com.valtevik.connection.operation.exception.ServerRequestException;

/**
 * Notified about the progress of a server request. The methods are called on the thread that
 * runs the request, never on the AWT thread.
 */
public interface ServerRequestListener {

  /**
   * The request is about to be sent.
   */
  void beforeRequestStarted();

  /**
   * The request failed.
   * 
   * @param ex The failure.
   */
  void requestFailed(ServerRequestException ex);

  /**
   * The request ended. Called last, also when another request of the same kind was still running
   * and this one was not sent (<code>canceled</code> is then <code>true</code>).
   * 
   * @param canceled <code>true</code> if the request was canceled or not sent.
   * @param exceptionThrown <code>true</code> if the request failed.
   */
  void requestEnded(boolean canceled, boolean exceptionThrown);
}
