package com.valtevik.tasks.connection.requests;

import com.valtevik.connection.operation.OperationType;
import com.valtevik.connection.operation.exception.ServerRequestException;

import java.util.Optional;

/**
 * Gives the bearer token sent with the server requests.
 */
public interface BearerTokenProvider {

  /**
   * @return The access token, or an empty optional when not signed in.
   */
  Optional<String> getAccessToken();

  /**
   * Obtains a new access token, after the server refused the current one.
   * 
   * @param operationType The operation that needs the new token.
   * 
   * @throws ServerRequestException If no new token can be obtained.
   */
  void refreshAuthentication(OperationType operationType) throws ServerRequestException;
}
