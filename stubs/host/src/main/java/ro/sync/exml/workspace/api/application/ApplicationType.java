// Stands in for the host's API (written from the plug-in's call sites).
package ro.sync.exml.workspace.api.application;

/**
 * The edition of the application.
 */
public enum ApplicationType {
  XML_AUTHOR,
  XML_DEVELOPER,
  XML_EDITOR
}
