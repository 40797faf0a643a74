// Stands in for the host's API (written from the plug-in's call sites).
package ro.sync.exml.plugin.openredirect;

import java.net.URL;

/**
 * A URL to open instead of the requested one.
 */
public class OpenRedirectInformation {
  private final URL url;

  /**
   * contentType is ignored here; the host's class keeps it.
   */
  public OpenRedirectInformation(URL url, String contentType) {
    this.url = url;
  }

  public URL getURL() {
    return url;
  }
}
