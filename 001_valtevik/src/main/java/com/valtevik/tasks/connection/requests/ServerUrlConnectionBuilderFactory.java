/*
 * Produces connection builders that share one AuthenticationInfoManager, passed both as the
 * builder's context and as its bearer token supplier.
 */
package com.valtevik.tasks.connection.requests;

/**
 * Connection builder factory. 
 *
 */
public class ServerUrlConnectionBuilderFactory
implements ServerUrlConnectionBuilderFactoryInterface
{

  private AuthenticationInfoManager authenticationInfoManager;
  
  /**
   * Constructor. 
   * 
   * @param authenticationManager Information about the connected user.
   */
  public ServerUrlConnectionBuilderFactory(AuthenticationInfoManager authenticationManager) {
	  this.authenticationInfoManager = authenticationManager;
  }

  /**
   * Creates a ServerUrlConnectionBuilder.
   */
  @Override
  public ServerUrlConnectionBuilder createBuilder() {
    // Each call returns a new builder, so settings made on one builder do not carry over to
    // another.
    return new ServerUrlConnectionBuilderImpl(authenticationInfoManager)
    		.setBearerTokenSupplier(authenticationInfoManager);
  }
}
