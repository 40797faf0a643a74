package com.valtevik.connection;

import com.valtevik.notifications.connection.jwt.ITokenProvider;

import java.util.Optional;

/**
 * Extended interface for the API allowing the Tasks Server to call the notifications server
 * <p>
 * NOTE: All the exceptions from this API are only logged and ignored if there is a connection problem with the notification server.
 *
 */
public interface NotificationsServerRequestsHandler extends ITokenProvider {
  /**
   * Returns the notifications server url.
   * <p>
   * To be implemented by the {@link ReviewContributeTasksPluginExtension}.
   *
   * @return Optional<String> The notifications server url.
   */
  Optional<String> getConnectionServerUrl();
  
  /**
   * Returns the id of the connected user.
   * <p>
   * To be implemented by the {@link ReviewContributeTasksPluginExtension}.
   *
   * @return Optional<String> The username
   */
  Optional<String> getUserId();
  
  /**
   * Send a ping message to the notifications client from Oxygen.
   * <p>
   * To be implemented by the {@link ReviewContributeTasksPluginExtension}.
   *
   * @throws Exception If client is null.
   */
  void pingNotificationsClient() throws Exception;
}
