package com.valtevik.connectiontest;

/** Factory for TestServerConnectionChecker */
public interface TestServerConnectionCheckerFactory {

  /**
   * Creates an instance.
   * 
   * @param statusListener The listener for test connection status update/change.
   * 
   * @return a new instance.
   */
  TestServerConnectionChecker createChecker(TestServerConnectionStatusListener statusListener);
}
