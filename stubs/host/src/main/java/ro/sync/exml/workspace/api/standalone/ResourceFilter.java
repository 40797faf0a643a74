// Stands in for the host's API (written from the plug-in's call sites).
package ro.sync.exml.workspace.api.standalone;

/**
 * A filter of resources by extension.
 */
public interface ResourceFilter {
  String[] getExtensions();
}
