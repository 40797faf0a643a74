// Stands in for the host's API (written from the plug-in's call sites).
package ro.sync.ui.application;

/**
 * A component with a help page.
 */
public interface HelpPageProvider {
  String getHelpPageID();
}
