// Stands in for the host's API (written from the plug-in's call sites).
package ro.sync.exml.plugin.lock;

/**
 * Base class of the lock handlers.
 */
public abstract class LockHandlerBase implements LockHandler {
}
