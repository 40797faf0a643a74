// Stands in for the host's API (written from the plug-in's call sites).
package ro.sync.exml.workspace.api.standalone;

/**
 * Fills the views the plug-in declares in its descriptor.
 */
public interface ViewComponentCustomizer {
  void customizeView(ViewInfo viewInfo);
}
