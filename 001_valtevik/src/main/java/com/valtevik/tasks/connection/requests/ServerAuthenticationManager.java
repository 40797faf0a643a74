package com.valtevik.tasks.connection.requests;

import com.valtevik.connection.BrowserOpener;
import com.valtevik.connection.User;
import com.valtevik.connection.operation.listener.ConnectionRequestListener;

import java.util.Optional;

/**
 * Signs the user in to and out of the server.
 */
public interface ServerAuthenticationManager {

  /**
   * Connects to the server on a new thread: tests the server, then signs in with the stored
   * refresh token or, without one, through the consent page opened in the browser.
   * 
   * @param serverUrl The server URL.
   * @param connectionListener Notified about the progress.
   * @param browserOpener Opens the consent page.
   */
  void connect(String serverUrl, ConnectionRequestListener connectionListener, BrowserOpener browserOpener);

  /**
   * Signs out and clears the stored authentication data.
   */
  void disconnect();

  /**
   * Cancels the connection in progress.
   * 
   * @return <code>true</code> if a connection was in progress.
   */
  boolean cancelConnect();

  /**
   * @return <code>true</code> if signed in.
   */
  boolean isConnected();

  /**
   * @return <code>true</code> if not signed in but a stored refresh token can sign in again.
   */
  boolean shouldInitializeConnection();

  /**
   * @return The URL of the server signed in to, or an empty optional.
   */
  Optional<String> getServerUrlInUse();

  /**
   * @return The signed-in user, or an empty optional.
   */
  Optional<User> getUser();
}
