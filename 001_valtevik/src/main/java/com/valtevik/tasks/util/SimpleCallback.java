package com.valtevik.tasks.util;

/**
 * Callback receiving the parts of a response.
 */
@FunctionalInterface
public interface SimpleCallback {

  /**
   * Called with the response.
   * 
   * @param response The parts of the response.
   * 
   * @return <code>true</code> if the response is accepted.
   */
  boolean callback(Object... response);
}
