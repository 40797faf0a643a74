// Stands in for the host's API (written from the plug-in's call sites).
package ro.sync.net.protocol.http;

import java.io.IOException;

/**
 * An HTTP failure with its status code (the JDK's own handlers never throw it).
 */
public class HttpExceptionWithDetails extends IOException {
  private final int reasonCode;

  public HttpExceptionWithDetails(String message, int reasonCode) {
    super(message);
    this.reasonCode = reasonCode;
  }

  public int getReasonCode() {
    return reasonCode;
  }
}
