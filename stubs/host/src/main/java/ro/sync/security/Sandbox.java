// Stands in for the host's API (written from the plug-in's call sites).
package ro.sync.security;

import java.security.PrivilegedExceptionAction;

/**
 * Runs plug-in code that connects to servers (found by the plug-in through reflection).
 */
public class Sandbox {
  private Sandbox() {
  }

  public static Object runInSafeConnectContext(PrivilegedExceptionAction<?> action) throws Exception {
    return action.run();
  }
}
