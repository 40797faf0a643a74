package com.valtevik.tasks.connection.requests;

import java.util.Optional;

/**
 * Offers the server URL used to make the connections.
 */
public interface ServerUrlProvider {
  /**
   * @return the server URL to use in connections, or an empty optional if no URL can be obtained. 
   */
  Optional<String> getServerUrlInUse();
}
