// Stands in for the host's API (written from the plug-in's call sites).
package ro.sync.exml.plugin.urlstreamhandler;

import java.net.URL;

/**
 * Tells whether a resource must be opened read-only.
 */
public interface URLHandlerReadOnlyCheckerExtension {
  boolean canCheckReadOnly(String protocol);

  boolean isReadOnly(URL url);
}
