/*
 * Turns server request failures into user feedback for a tasks panel. Expired authentication and
 * connection failures disconnect the panel and show a message in its error area. Operation
 * failures and warnings become ResultsViewDPI entries in a named results tab, which is capped at
 * 50 entries. For the all-tasks ID, an operation failure is also attached to the panel's
 * refresh-errors button. The constructor registers a handler on that tab so that activating an
 * entry selects its task in the panel. Panel and results updates are posted through
 * AWTUtil.invokeLater.
 */
package com.valtevik.tasks.view;

import com.valtevik.connection.operation.OperationType;
import com.valtevik.connection.operation.exception.AuthDataExpiredException;
import com.valtevik.connection.operation.exception.ServerConnectionException;
import com.valtevik.connection.operation.exception.ServerOperationException;
import com.valtevik.connection.operation.exception.ServerRequestException;
import com.valtevik.controller.ErrorHandler;
import com.valtevik.tasks.PluginConstants;
import com.valtevik.tasks.ReviewContributeTasksPluginExtension;
import com.valtevik.ui.AWTUtil;
import com.valtevik.ui.MessagesProvider;
import com.valtevik.ui.constants.Colors;
import com.valtevik.view.dpi.ErrorDPI;
import com.valtevik.view.dpi.ResultsViewDPI;
import com.valtevik.view.dpi.WarnDPI;

import java.text.MessageFormat;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.document.DocumentPositionedInfo;
import ro.sync.exml.workspace.api.results.ResultsManager;
import ro.sync.exml.workspace.api.results.ResultsTabEvent;
import ro.sync.exml.workspace.api.standalone.StandalonePluginWorkspace;

/**
 * Manages errors during connections with the server.
 */
public class ServerRequestsErrorsUtil implements ErrorHandler {
  
  /**
  * Logger for logging.
  */
  private static final Logger log = LoggerFactory.getLogger(ServerRequestsErrorsUtil.class);
  
  /**
   * The tasks panel.
   */
  private TasksPanel tasksPanel;

  /**
   * Constructor.
   * 
   * @param tasksPanel The tasks panel.
   */
  public ServerRequestsErrorsUtil(TasksPanel tasksPanel) {
    this.tasksPanel = tasksPanel;
    
    // Add listener for clicking on detected issues
    StandalonePluginWorkspace pluginWorkspaceAccess = 
        ReviewContributeTasksPluginExtension.getPluginWorkspaceAccess();
    // Without workspace access no handler is registered, so activating a result selects nothing.
    if (pluginWorkspaceAccess != null) {
      ResultsManager resultsManager = pluginWorkspaceAccess.getResultsManager();
      resultsManager.addEventHandler(
          PluginConstants.RESULTS_VIEW_TAB_NAME,
          evt -> {
            // Other event types are ignored.
            if (evt.getEventType() == ResultsTabEvent.ResultsTabEventType.DEFAULT_ACTION) {
              DocumentPositionedInfo dpi = evt.getResultItem();
              if (dpi instanceof ResultsViewDPI) {
                ResultsViewDPI resultsViewDPI = (ResultsViewDPI) dpi;
                
                String taskID = resultsViewDPI.getTaskID();                
                
                // These two IDs do not name a single task, so activating them clears the panel's
                // selection instead.
                boolean unselectAll = 
                    "review.all.tasks.id".equals(taskID) ||
                    "review.local.task.id".equals(taskID);                
                if (unselectAll) {                 
                  tasksPanel.setSelectedTask(null);
                } else {
                  // Select the corresponding task
                  tasksPanel.setSelectedTask(taskID);
                }
              }
            }
            
            // Returned for every event, handled or not.
            return true;
          });
    }
  }
  
  @Override
  public void removeError(String taskID) {
    // Only the all-tasks ID clears the refresh button's error; any other ID, or null, leaves it
    // unchanged.
    if (taskID != null && taskID.equals("review.all.tasks.id")) {
      tasksPanel.getRefreshTasksErrorsButton().reconfigure(null);
    }
  }
  
  @Override
  public void handleServerRequestException(
      ServerRequestException ex,
      String taskID, 
      String taskSummary,
      boolean operationRequestedByUser) {
    // The message has no details, and the panel is disconnected before it is shown.
    if (ex instanceof AuthDataExpiredException) { // Authentication data expired, so the user must re-login
      if (log.isDebugEnabled()) {
        log.debug("Authentication data expired, so the user must re-login");
      }
      String errorMessage = 
          MessagesProvider.getInstance().getMessage("session_expired");
      setErrorMessageLater(errorMessage, null);
      
    } else if (ex instanceof ServerConnectionException) {
      ServerConnectionException connectException = (ServerConnectionException) ex;
      // The server URL is formatted into the localized message and a period is appended.
      String description =
          MessageFormat.format(
              MessagesProvider.getInstance().getMessage("server_connection_cannot_be_established"), connectException.getServerUrl())
              + ".";
      
      // Details are built from the cause message and the readable details. For example, "refused"
      // plus "timeout" gives "refused (timeout).", only "timeout" gives "timeout.", and neither
      // gives an empty string rather than null.
      String details = "";
      if (connectException.getCause() != null && connectException.getCause().getLocalizedMessage() != null) {
        details += connectException.getCause().getLocalizedMessage();
      }
      
      String exceptionDetails = connectException.getUserReadableDetails();
      if (exceptionDetails != null && !exceptionDetails.isEmpty()) {
        if (details.isEmpty()) {
          details += exceptionDetails;
        } else {
          details += " (" + exceptionDetails + ")";
        }
      }
      
      if (!details.isEmpty()) {
        details += ".";
      }
      
      setErrorMessageLater(description, details);
    } else if (ex instanceof ServerOperationException) {
      handleServerOperationException((ServerOperationException) ex, taskID, taskSummary, operationRequestedByUser);
    } else {
      // Any other exception type is only logged; the user sees nothing.
      log.error(ex.getMessage(), ex);
    }
  }
  
  private void handleServerOperationException(
      ServerOperationException operationException,
      String taskID, 
      String taskSummary,
      boolean operationRequestedByUser) {
    AWTUtil.invokeLater(() -> {
      // The automatic flag is the inverse of operationRequestedByUser.
      ResultsViewDPI errorDPI = new ErrorDPI(taskID, taskSummary, operationException, !operationRequestedByUser);
      
      // Failures of the all-tasks operation are also attached to the refresh button.
      if ("review.all.tasks.id".equals(taskID)) {
        tasksPanel.getRefreshTasksErrorsButton().reconfigure(errorDPI);
      }
      
      // User-requested failures are selected and always added; automatic ones are not selected and
      // are added only when the tab already has results.
      presentDPIInResultsView(errorDPI, operationRequestedByUser, !operationRequestedByUser);
    });
  }

  /**
   * Set an error message.
   * 
   * @param errorMessage Main error description.
   * @param details Exception details.
   */
  private void setErrorMessageLater(
      String errorMessage, 
      String details) {
    // The disconnect runs at once on the calling thread, before the message update is queued on
    // the event thread.
    tasksPanel.disconnect(true, false);
    AWTUtil.invokeLater(() -> {
      tasksPanel.getErrorMessageArea().setText(errorMessage, details);
      tasksPanel.getErrorMessageArea().setForeground(Colors.ERROR_COLOR);
      tasksPanel.getErrorMessageArea().setVisible(true);
    });
  }
  
  @Override
  public void selectError(ResultsViewDPI errorDPI) {
    ResultsManager resultsManager = ReviewContributeTasksPluginExtension.getPluginWorkspaceAccess().getResultsManager();
    
    boolean addDPI = true;
    // The contains check relies on the DPI's equals; a null list counts as absent, so the error is
    // added.
    List<DocumentPositionedInfo> allResults = resultsManager.getAllResults(PluginConstants.RESULTS_VIEW_TAB_NAME);
    if(allResults != null) {
      // Check if the error is already in the list of results
      addDPI = !allResults.contains(errorDPI);
    }
    
    // A new error is added and selected; an existing one is only selected, so it is not
    // duplicated.
    if (addDPI) {
      resultsManager.addResult(
          PluginConstants.RESULTS_VIEW_TAB_NAME, 
          errorDPI, 
          ResultsManager.ResultType.PROBLEM, 
          true, 
          true);
    } else {
      // If it already exists, select it directly
      resultsManager.selectResult(PluginConstants.RESULTS_VIEW_TAB_NAME, errorDPI);
    }
  }
  
  @Override
  public void clearErrors() {
    // Clear here the errors from the results view
    StandalonePluginWorkspace pluginWorkspaceAccess = 
        ReviewContributeTasksPluginExtension.getPluginWorkspaceAccess();
    if(pluginWorkspaceAccess != null) {
      // Clear the errors
      ResultsManager resultsManager = pluginWorkspaceAccess.getResultsManager();
      // The tab's results are replaced with null, which is how every entry is dropped here.
      resultsManager.setResults(
          PluginConstants.RESULTS_VIEW_TAB_NAME, 
          null, 
          ResultsManager.ResultType.PROBLEM);
    }
  }
  
  @Override
  public void addWarning(
      String warninngMessage,
      OperationType operationType,
      ServerOperationException ex,
      String taskID, 
      String taskSummary) {
    // Warnings are always selected and never treated as coming from an automatic operation.
    ResultsViewDPI warnDPI = new WarnDPI(taskID, taskSummary, ex, warninngMessage, operationType);
    AWTUtil.invokeLater(() -> presentDPIInResultsView(warnDPI, true, false));
  }
  
  /**
   * Present the results view.
   * 
   * @param dpi                    The result view dpi which encapsulates the
   *                               warning or error message.
   * @param select                 Selects the current error or warning.
   * @param fromAutomaticOperation <code>true</code> if the exception was thrown by
   *                               an operation that was triggered automatically.
   */
  private void presentDPIInResultsView(ResultsViewDPI dpi, boolean select, boolean fromAutomaticOperation) {
    StandalonePluginWorkspace pluginWorkspaceAccess = ReviewContributeTasksPluginExtension
        .getPluginWorkspaceAccess();
    // Without workspace access nothing is shown and the DPI is dropped.
    if (pluginWorkspaceAccess == null) {
      return;
    }

    ResultsManager resultsManager = pluginWorkspaceAccess.getResultsManager();

    List<DocumentPositionedInfo> allResults = resultsManager
        .getAllResults(PluginConstants.RESULTS_VIEW_TAB_NAME);

    // Results from automatic operations are added only when the results view
    // already contains other results.
    if (!fromAutomaticOperation || !allResults.isEmpty()) {
      
      // Limit the number of items from Results view
      int toRemoveCount = allResults.size() + 1 - 50;
      if (toRemoveCount > 0) {
        List<DocumentPositionedInfo> toRemove = allResults.subList(0, toRemoveCount);
        for (DocumentPositionedInfo dpiToRemove : toRemove) {
          resultsManager.removeResult(PluginConstants.RESULTS_VIEW_TAB_NAME, dpiToRemove);
        }
      }
      
      // The list is read again because the removals changed the tab.
      allResults = resultsManager.getAllResults(PluginConstants.RESULTS_VIEW_TAB_NAME);
      int allResultsSize = allResults.size();
      // For an automatic tasks retrieval, replace the last result if it is similar
      // to the new one.
      if (allResultsSize > 0 && dpi.isAutomaticOperation()) {
        // For repeated automatic GET_TASKS failures, a similar last entry is replaced, so polling
        // does not fill the tab with copies.
        if (dpi.getOperationType() == OperationType.GET_TASKS) {
          DocumentPositionedInfo lastDPI = allResults.get(allResultsSize - 1);
          if (lastDPI instanceof ResultsViewDPI) {
            ResultsViewDPI lastResultsViewDPI = (ResultsViewDPI) lastDPI;
            if (lastResultsViewDPI.isSimmilarWith(dpi)) {
              resultsManager.removeResult(PluginConstants.RESULTS_VIEW_TAB_NAME, lastResultsViewDPI);
            }
          }
        }
      }

      // The select flag is passed for both boolean arguments.
      resultsManager.addResult(
          PluginConstants.RESULTS_VIEW_TAB_NAME, 
          dpi, 
          ResultsManager.ResultType.PROBLEM, 
          select, 
          select);
    }
  }
  
  
}
