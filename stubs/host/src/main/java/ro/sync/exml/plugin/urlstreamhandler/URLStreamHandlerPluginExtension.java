// Stands in for the host's API (written from the plug-in's call sites).
package ro.sync.exml.plugin.urlstreamhandler;

import java.net.URLStreamHandler;

/**
 * Gives the handlers of the protocols a plug-in serves.
 */
public interface URLStreamHandlerPluginExtension {
  /**
   * @return The handler, or <code>null</code> when the protocol is not handled.
   */
  URLStreamHandler getURLStreamHandler(String protocol);
}
