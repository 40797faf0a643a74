// Stands in for the host's API (written from the plug-in's call sites).
package ro.sync.exml.plugin.openredirect;

import java.net.URL;

/**
 * A URL to open instead of the requested one.
 */
public class OpenRedirectInformation {
  private final URL url;
  private final String contentType;

  public OpenRedirectInformation(URL url, String contentType) {
    this.url = url;
    this.contentType = contentType;
  }

  public URL getURL() {
    return url;
  }

  public String getContentType() {
    return contentType;
  }
}
