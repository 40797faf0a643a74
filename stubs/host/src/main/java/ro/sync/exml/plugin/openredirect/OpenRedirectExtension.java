// Stands in for the host's API (written from the plug-in's call sites).
package ro.sync.exml.plugin.openredirect;

import java.net.URL;

/**
 * Asked before a URL is opened: it may replace the URL by others.
 */
public interface OpenRedirectExtension {
  /**
   * @return The URLs to open instead, or <code>null</code> when the URL is not handled.
   */
  OpenRedirectInformation[] redirect(URL url);
}
