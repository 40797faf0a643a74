// Stands in for the host's API (written from the plug-in's call sites).
package ro.sync.exml.workspace.api.results;

import java.util.List;

import ro.sync.document.DocumentPositionedInfo;

/**
 * The results shown in the tabs of the Results panel.
 */
public interface ResultsManager {
  enum ResultType {
    PROBLEM
  }

  /**
   * Replaces the results of the tab; <code>null</code> clears it.
   */
  void setResults(String tabKey, List<DocumentPositionedInfo> results, ResultType type);

  /**
   * @return A copy of the results of the tab, oldest first, never <code>null</code>.
   */
  List<DocumentPositionedInfo> getAllResults(String tabKey);

  void addResult(String tabKey, DocumentPositionedInfo result, ResultType type, boolean selectResult, boolean showView);

  void selectResult(String tabKey, DocumentPositionedInfo result);

  void removeResult(String tabKey, DocumentPositionedInfo result);

  void addEventHandler(String tabKey, ResultsTabEventHandler handler);
}
