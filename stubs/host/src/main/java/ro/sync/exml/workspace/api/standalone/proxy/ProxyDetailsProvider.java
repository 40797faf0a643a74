// Stands in for the host's API (written from the plug-in's call sites).
package ro.sync.exml.workspace.api.standalone.proxy;

import java.net.URL;

/**
 * The proxy settings of the application.
 */
public interface ProxyDetailsProvider {
  /**
   * @return The proxy for the URL, <code>null</code> for a direct connection.
   */
  ProxyConnectionInfo getProxyConnectionInfo(URL url);
}
