package com.valtevik.project.view;

import com.valtevik.connection.operation.exception.ServerOperationException;
import com.valtevik.tasks.PluginConstants;
import com.valtevik.tasks.ReviewContributeTasksPluginExtension;
import com.valtevik.ui.AWTUtil;
import com.valtevik.view.BasePanel;
import com.valtevik.view.ServerRequestsErrorsUtilBase;
import com.valtevik.view.dpi.ErrorDPI;
import com.valtevik.view.dpi.ResultsViewDPI;

import java.util.ArrayList;
import java.util.List;

import ro.sync.document.DocumentPositionedInfo;
import ro.sync.exml.workspace.api.results.ResultsManager;
import ro.sync.exml.workspace.api.standalone.StandalonePluginWorkspace;

/**
 * Presents the errors of the project view in the Results view.
 */
public class ProjectServerRequestsErrorsUtil extends ServerRequestsErrorsUtilBase {

  /**
   * The most results kept in the Results tab.
   */
  private static final int MAX_RESULTS = 50;

  /**
   * Constructor. Called while the panel is being built: only keeps the panel.
   * 
   * @param panel The project view panel.
   */
  public ProjectServerRequestsErrorsUtil(BasePanel panel) {
    super(panel);
  }

  @Override
  protected void handleServerOperationException(ServerOperationException ex, String taskID, 
      String taskSummary, boolean operationRequestedByUser) {
    // The Results view is changed on the AWT thread, because request listeners never run there.
    AWTUtil.invokeLater(() -> {
      ResultsViewDPI errorDPI = new ErrorDPI(taskID, taskSummary, ex, !operationRequestedByUser);
      // The errors of automatic operations are added only next to other results.
      if (operationRequestedByUser || !getResults().isEmpty()) {
        // Errors of automatic operations are added without bringing the view to front.
        presentDPIInResultsView(errorDPI, false, operationRequestedByUser);
      }
    });
  }

  @Override
  protected void presentDPIInResultsView(ResultsViewDPI dpi, boolean clearPrevious, boolean showInView) {
    StandalonePluginWorkspace pluginWorkspaceAccess = ReviewContributeTasksPluginExtension.getPluginWorkspaceAccess();
    if (pluginWorkspaceAccess == null) {
      return;
    }
    ResultsManager resultsManager = pluginWorkspaceAccess.getResultsManager();
    if (clearPrevious) {
      // A null list clears every result of the plug-in's tab.
      resultsManager.setResults(PluginConstants.RESULTS_VIEW_TAB_NAME, null, ResultsManager.ResultType.PROBLEM);
    }

    // Keep the newest results only.
    List<DocumentPositionedInfo> allResults = getResults();
    // With 50 results: 50 + 1 - 50 = 1, so the oldest is removed, and the new one brings the count
    // back to 50.
    int toRemoveCount = allResults.size() + 1 - MAX_RESULTS;
    if (toRemoveCount > 0) {
      // Iterate over a copy, since the list from the results manager may change as results are
      // removed.
      for (DocumentPositionedInfo toRemove : new ArrayList<>(allResults.subList(0, toRemoveCount))) {
        resultsManager.removeResult(PluginConstants.RESULTS_VIEW_TAB_NAME, toRemove);
      }
      // Read again so the check below sees the list after the removals.
      allResults = getResults();
    }

    // An automatic operation that fails again replaces its previous result.
    if (!allResults.isEmpty() && dpi.isAutomaticOperation()) {
      // Only the last result is compared: an older similar result stays.
      DocumentPositionedInfo lastDPI = allResults.get(allResults.size() - 1);
      if (lastDPI instanceof ResultsViewDPI && ((ResultsViewDPI) lastDPI).isSimmilarWith(dpi)) {
        resultsManager.removeResult(PluginConstants.RESULTS_VIEW_TAB_NAME, lastDPI);
      }
    }

    resultsManager.addResult(PluginConstants.RESULTS_VIEW_TAB_NAME, dpi, ResultsManager.ResultType.PROBLEM, 
        showInView, showInView);
  }

  @Override
  public void removeError(String exceptionMessage) {
    // The project view has no error button, so there is nothing to remove.
  }

  /**
   * @return The results of the plug-in's Results tab, empty when there is no workspace.
   */
  private static List<DocumentPositionedInfo> getResults() {
    StandalonePluginWorkspace pluginWorkspaceAccess = ReviewContributeTasksPluginExtension.getPluginWorkspaceAccess();
    List<DocumentPositionedInfo> results = pluginWorkspaceAccess != null 
        ? pluginWorkspaceAccess.getResultsManager().getAllResults(PluginConstants.RESULTS_VIEW_TAB_NAME) 
        : null;
    // Never null, so callers can test isEmpty directly.
    return results != null ? results : new ArrayList<>();
  }
}
