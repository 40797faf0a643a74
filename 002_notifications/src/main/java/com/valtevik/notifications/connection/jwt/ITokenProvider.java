package com.valtevik.notifications.connection.jwt;

/**
 * Provides the tokens the notifications server asks for.
 */
public interface ITokenProvider {

  /**
   * @return The token that authenticates the client.
   * 
   * @throws Exception When the token cannot be obtained.
   */
  String getAuthenticationToken() throws Exception;

  /**
   * @param topics The topics to subscribe to.
   * 
   * @return The JWT that authorizes the subscription to the topics.
   * 
   * @throws Exception When the token cannot be obtained.
   */
  String getAuthorizationToken(String... topics) throws Exception;
}
