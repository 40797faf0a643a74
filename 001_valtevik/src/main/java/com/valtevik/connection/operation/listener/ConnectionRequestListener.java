package com.valtevik.connection.operation.listener;

import com.valtevik.connection.User;
import com.valtevik.connection.operation.exception.ServerOperationException;
import com.valtevik.connectiontest.TestServerConnectionStatusListener;

/**
 * Listener for connecting to and disconnecting from the server.
 */
public interface ConnectionRequestListener extends ServerRequestListener, TestServerConnectionStatusListener {

  /**
   * @param user The signed-in user.
   */
  void connected(User user);

  /**
   * The user signed out.
   */
  void disconnected();

  /**
   * The consent page was opened in the browser.
   */
  void authPageOpenedInBrowser();

  /**
   * The connect request ended.
   * 
   * @param userPromptDisplayed <code>true</code> if the user was asked something (an alternate
   * server) or the stored authentication was cleared.
   */
  void requestEndedPossiblyForAlternateServer(boolean userPromptDisplayed);

  /**
   * Presents a problem that did not stop the connection.
   * 
   * @param ex The problem.
   */
  void presentWarning(ServerOperationException ex);
}
