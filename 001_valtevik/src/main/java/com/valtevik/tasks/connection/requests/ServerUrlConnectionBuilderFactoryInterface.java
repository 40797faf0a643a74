package com.valtevik.tasks.connection.requests;

/**
 * Connection builder factory. 
 *
 */
public interface ServerUrlConnectionBuilderFactoryInterface {
  
  /**
   * @return The CF connection builder. 
   */
  ServerUrlConnectionBuilder createBuilder();
}
