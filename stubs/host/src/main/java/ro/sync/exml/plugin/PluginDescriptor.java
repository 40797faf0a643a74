// Stands in for the host's API (written from the plug-in's call sites).
package ro.sync.exml.plugin;

/**
 * The name and version from the plug-in descriptor.
 */
public class PluginDescriptor {
  private final String name;
  private final String version;

  public PluginDescriptor(String name, String version) {
    this.name = name;
    this.version = version;
  }

  public String getName() {
    return name;
  }

  public String getVersion() {
    return version;
  }
}
