// Stands in for the host's API (written from the plug-in's call sites).
package ro.sync.exml.plugin.urlstreamhandler;

import ro.sync.exml.plugin.lock.LockHandler;

/**
 * Gives the lock handler of the protocols a plug-in serves.
 */
public interface LockHandlerFactoryPluginExtension {
  LockHandler getLockHandler();

  boolean isLockingSupported(String protocol);
}
