// Stands in for the host's API (written from the plug-in's call sites).
package ro.sync.exml.workspace.api.results;

import ro.sync.document.DocumentPositionedInfo;

/**
 * Something happened to a result of a tab.
 */
public class ResultsTabEvent {
  public enum ResultsTabEventType {
    /** The result was double-clicked. */
    DEFAULT_ACTION
  }

  private final ResultsTabEventType eventType;
  private final DocumentPositionedInfo resultItem;

  public ResultsTabEvent(ResultsTabEventType eventType, DocumentPositionedInfo resultItem) {
    this.eventType = eventType;
    this.resultItem = resultItem;
  }

  public ResultsTabEventType getEventType() {
    return eventType;
  }

  public DocumentPositionedInfo getResultItem() {
    return resultItem;
  }
}
