// Stands in for the host's API (written from the plug-in's call sites).
package ro.sync.exml.plugin;

/**
 * Base class of the plug-in class named by the descriptor; the host creates it with its descriptor.
 */
public abstract class Plugin {
  private final PluginDescriptor descriptor;

  protected Plugin(PluginDescriptor descriptor) {
    this.descriptor = descriptor;
  }

  public PluginDescriptor getDescriptor() {
    return descriptor;
  }
}
