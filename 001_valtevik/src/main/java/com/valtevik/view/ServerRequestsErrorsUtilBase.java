package com.valtevik.view;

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
import com.valtevik.view.dpi.ResultsViewDPI;
import com.valtevik.view.dpi.WarnDPI;

import java.text.MessageFormat;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.document.DocumentPositionedInfo;
import ro.sync.exml.workspace.api.results.ResultsManager;
import ro.sync.exml.workspace.api.standalone.StandalonePluginWorkspace;

/**
 * Base error handler that presents server request errors in the user interface
 * panel and in the Results view.
 */
public abstract class ServerRequestsErrorsUtilBase implements ErrorHandler {
  /**
   * <code>Logger</code> object.
   */
  private static final Logger log = LoggerFactory.getLogger(ServerRequestsErrorsUtilBase.class);
  /**
   * The user interface panel.
   */
  private BasePanel basePanel;

  /**
   * Constructor.
   * 
   * @param basePanel The user interface panel.
   */
  public ServerRequestsErrorsUtilBase(BasePanel basePanel) {
    this.basePanel = basePanel;
  }

  @Override
  public void handleServerRequestException(ServerRequestException ex, String taskID, String taskSummary, boolean operationRequestedByUser) {
    // AuthDataExpiredException is tested before the other types, so an expired session is always
    // reported as such.
    if (ex instanceof AuthDataExpiredException) {
      if (log.isDebugEnabled()) {
        log.debug("Authentication data expired, so the user must re-login");
      }
      // The user must re-authenticate.
      String errorMessage = MessagesProvider.getInstance().getMessage("session_expired");
      // No details are passed, so only the session expired message is shown.
      setErrorMessageLater(errorMessage, null);
    } else if (ex instanceof ServerConnectionException) {
      ServerConnectionException connectException = (ServerConnectionException) ex;
      // The formatted message is ended with a period; the details below follow the same rule.
      String description = MessageFormat.format(MessagesProvider.getInstance().getMessage("server_connection_cannot_be_established"), connectException.getServerUrl()) + ".";
      
      // Analyze exception to obtain user readable information.
      String details = "";
      if (connectException.getCause() != null && connectException.getCause().getLocalizedMessage() != null) {
        // The cause's localized message comes first; the readable details are added in parentheses
        // after it, or stand alone when there is no cause or it has no message.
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
      // The period is added only when some detail text exists, so an empty details string stays
      // empty.
      if (!details.isEmpty()) {
        details += ".";
      }

      setErrorMessageLater(description, details);
    } else if (ex instanceof ServerOperationException){
      handleServerOperationException((ServerOperationException)ex, taskID, taskSummary, operationRequestedByUser);
    } else {
      // Exceptions of any other type are only logged and shown nowhere in the interface.
      log.error(ex.getMessage(), ex);
    }
  }
  
  /**
   * Handle ServerOperationException.
   * 
   * @param ex The caught exception.
   * @param taskID The ID of the task used in operation.
   * @param taskSummary The summary of the task used in operation.
   * @param operationRequestedByUser <code>true</code> if the operation is
   * requested by the user.
   */
  protected abstract void handleServerOperationException(ServerOperationException ex, String taskID, String taskSummary, boolean operationRequestedByUser);
  
  /**
   * Disconnect and set the error message in a place where it will be proper visible for the
   * user. Set also visible the error message. 
   * 
   * @param errorMessage Error message to display.
   * @param details Error details to be displayed in a popup window.
   */
  private void setErrorMessageLater(String errorMessage, String details) {
    boolean logoutFromRepoAccess = true;
    // Disconnecting happens right away on the calling thread; only the message area updates are
    // deferred to the event dispatch thread.
    basePanel.disconnect(logoutFromRepoAccess, false);
    
    AWTUtil.invokeLater(() -> {
      basePanel.getErrorMessageArea().setText(errorMessage, details);
      basePanel.getErrorMessageArea().setForeground(Colors.ERROR_COLOR);
      basePanel.getErrorMessageArea().setVisible(true);
    });
  }

  /**
   * Add document positioned info in result view.
   * @param dpi Document positioned info.
   * @param clearPrevious <code>true</code> to clear previous results.
   * @param showInView <code>true</code> to show the results in view.
   */
  protected abstract void presentDPIInResultsView(ResultsViewDPI dpi, boolean clearPrevious, boolean showInView);
  
  @Override
  public void addWarning(String warninngMessage, OperationType operationType, ServerOperationException ex, String taskID, String taskSummary) {
    ResultsViewDPI warnDPI = new WarnDPI(taskID, taskSummary, ex, warninngMessage, operationType);
    // Each warning clears the earlier results and is added without bringing the Results view to
    // front.
    AWTUtil.invokeLater(() -> presentDPIInResultsView(warnDPI, true, false));
  }
  
  @Override
  public void clearErrors() {
    StandalonePluginWorkspace pluginWorkspaceAccess = ReviewContributeTasksPluginExtension.getPluginWorkspaceAccess();
    // Without workspace access there is no Results view, so nothing is cleared.
    if (pluginWorkspaceAccess != null) {
      ResultsManager resultsManager = pluginWorkspaceAccess.getResultsManager();
      resultsManager.setResults(PluginConstants.RESULTS_VIEW_TAB_NAME, null, ResultsManager.ResultType.PROBLEM);
    } 
  }
  
  @Override
  public void selectError(ResultsViewDPI errorDPI) {
    // Unlike clearErrors, this method does not check for missing workspace access.
    ResultsManager resultsManager = ReviewContributeTasksPluginExtension.getPluginWorkspaceAccess().getResultsManager();
    
    boolean addDPI = true;

    // If the error is already present in the Results view, select it instead of adding it again.
    List<DocumentPositionedInfo> allResults = resultsManager.getAllResults(PluginConstants.RESULTS_VIEW_TAB_NAME);
    if (allResults != null) {
      // contains() relies on the equals of DocumentPositionedInfo, so a match depends on how that
      // class compares results.
      addDPI = !allResults.contains(errorDPI);
    }

    if (addDPI) {
      resultsManager.addResult(PluginConstants.RESULTS_VIEW_TAB_NAME, errorDPI, ResultsManager.ResultType.PROBLEM, true, true);
    } else {
      resultsManager.selectResult(PluginConstants.RESULTS_VIEW_TAB_NAME, errorDPI);
    }
  }
}
