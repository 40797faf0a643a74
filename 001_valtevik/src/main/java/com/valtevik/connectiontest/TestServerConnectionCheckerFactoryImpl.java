/*
 * Builds checkers without a request hook, so each one sends its own timed HTTP requests.
 */
package com.valtevik.connectiontest;

public class TestServerConnectionCheckerFactoryImpl implements TestServerConnectionCheckerFactory {

  @Override
  public TestServerConnectionChecker createChecker(TestServerConnectionStatusListener statusListener) {
    return new TestServerConnectionChecker(statusListener);
  }
}
