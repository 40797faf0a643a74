// Stands in for the host's API (written from the plug-in's call sites).
package ro.sync.net.protocol.https;

import java.io.IOException;

/**
 * An SSL failure (the JDK's own handlers never throw it).
 */
public class HttpsException extends IOException {
  public HttpsException(String message) {
    super(message);
  }
}
