// Stands in for the host's API (written from the plug-in's call sites).
package ro.sync.exml.workspace.api.results;

/**
 * Handles the events of a results tab.
 */
@FunctionalInterface
public interface ResultsTabEventHandler {
  /**
   * @return <code>true</code> if the event was handled.
   */
  boolean handle(ResultsTabEvent event);
}
