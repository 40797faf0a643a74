/*
 * Routes server request failures into the plugin's Results View tab and the tasks panel's error
 * area. The constructor registers a handler on that tab, so the default action on a listed item
 * selects the matching task panel. handleServerRequestException sorts failures three ways: expired
 * authentication disconnects and shows a message, a failed operation becomes an ErrorDPI in the
 * tab, and anything else is only logged. presentDPIInResultsView holds the tab to 50 entries and
 * collapses repeated automatic task-fetch failures. Every method works through the shared
 * tasksPanel.
 */
package com.valtevik.tasks.view;

import com.valtevik.tasks.PluginConstants;
import com.valtevik.tasks.ReviewContributeTasksPluginExtension;
import com.valtevik.tasks.connection.operation.OperationType;
import com.valtevik.tasks.connection.operation.exception.AuthDataExpiredException;
import com.valtevik.tasks.connection.operation.exception.ServerOperationException;
import com.valtevik.tasks.connection.operation.exception.ServerRequestException;
import com.valtevik.tasks.controller.ErrorHandler;
import com.valtevik.tasks.ui.AWTUtil;
import com.valtevik.tasks.ui.MessagesProvider;
import com.valtevik.tasks.ui.constants.Colors;
import com.valtevik.tasks.view.dpi.ErrorDPI;
import com.valtevik.tasks.view.dpi.ResultsViewDPI;
import com.valtevik.tasks.view.dpi.WarnDPI;
import com.valtevik.tasks.view.task.Task;
import com.valtevik.tasks.view.task.renderer.RemoteTaskRenderer;
import com.valtevik.tasks.view.task.renderer.TaskRendererPanel;

import java.awt.Component;
import java.util.List;

import org.apache.log4j.Logger;

import ro.sync.document.DocumentPositionedInfo;
import ro.sync.exml.workspace.api.results.ResultsManager;
import ro.sync.exml.workspace.api.results.ResultsTabEvent;
import ro.sync.exml.workspace.api.results.ResultsTabEventHandler;
import ro.sync.exml.workspace.api.standalone.StandalonePluginWorkspace;

/**
 * Implementation of error handler interface that presents the errors in the
 * specific Results View component.
 */
public class ServerRequestsErrorsHandler implements ErrorHandler {

	/**
	 * <p><code>Logger</code> static field.</p> 
	 */
	private static final Logger logger = Logger.getLogger(TasksPanel.class.getName());
	
	/**
	 * Tasks panel.
	 */
	private TasksPanel tasksPanel;
	
	/**
	 * Constructor.
	 * 
	 * @param tasksPanel Tasks panel information.
	 */
	public ServerRequestsErrorsHandler(TasksPanel tasksPanel) {
		// Assigned before the handler is registered, because the anonymous handler reads the panel
		// through the outer instance.
		this.tasksPanel = tasksPanel;
		StandalonePluginWorkspace pluginWorkspace = ReviewContributeTasksPluginExtension.getPluginWorkspaceAccess();
		// With no workspace no handler is registered, so acting on a result selects nothing.
		if (pluginWorkspace != null) {
			ResultsManager resultsManager = pluginWorkspace.getResultsManager();
			resultsManager.addEventHandler(
					PluginConstants.RESULTS_VIEW_TAB_NAME,
					new ResultsTabEventHandler() {
						@Override
						public boolean handle(ResultsTabEvent evt) {
							// Only the default action is handled; other event types are ignored
							// but still reported as handled.
							if (evt.getEventType() == ResultsTabEvent.ResultsTabEventType.DEFAULT_ACTION) {
								DocumentPositionedInfo dpi = evt.getResultItem();
								if (dpi instanceof ResultsViewDPI) {
									ResultsViewDPI resultsViewDPI = (ResultsViewDPI) dpi;
									String taskID = resultsViewDPI.getTaskID();
									
									// These two IDs do not name a single task, so every task panel
									// is deselected and none is selected.
									if ("review.all.tasks.id".equals(taskID) || "review.local.task.id".equals(taskID)) {                                  
										Component[] components = ServerRequestsErrorsHandler.this.tasksPanel.getTasksPanelsList().getComponents();
										for (Component component : components) {
											if (component instanceof TaskRendererPanel) {
												((TaskRendererPanel)component).setSelected(false);
											}
										}
									} else {
										// Relies on the task at index i being shown by the panel
										// component at the same index in the panels list.
										List<Task> tasks = ServerRequestsErrorsHandler.this.tasksPanel.getTasks();
										int tasksCount = tasks.size();
										for (int i = 0; i < tasksCount; i++) {
											Task task = tasks.get(i);
											if (taskID.equals(task.getID())) {
												// Set the selected task.
												Component taskPanel = ServerRequestsErrorsHandler.this.tasksPanel.getTasksPanelsList().getComponent(i);
												// Only a RemoteTaskRenderer is selected and scrolled
												// into view; a matching panel of another type stays
												// as it is.
												if (taskPanel instanceof RemoteTaskRenderer) {
													((RemoteTaskRenderer)taskPanel).setSelected(true);
													ServerRequestsErrorsHandler.this.tasksPanel.getTasksPanelsList().scrollRectToVisible(taskPanel.getBounds());
												}
											} else {
												// Unselect other tasks.
												Component taskPanel = ServerRequestsErrorsHandler.this.tasksPanel.getTasksPanelsList().getComponent(i);
												// Every task that does not match is deselected, so
												// at most one stays selected if task IDs are unique.
												if (taskPanel instanceof TaskRendererPanel) {
													((TaskRendererPanel)taskPanel).setSelected(false);
												}
											}
										}
									}
									
									// Repaints so the selection changes become visible.
									ServerRequestsErrorsHandler.this.tasksPanel.getTasksPanelsList().repaint();
								}
							}
							// Returns true for every event, including ones it did nothing with.
							return true;
						}
					}
			);
		}
	}
	
	@Override
	public void removeError(String taskID) {
		// Only the all-tasks ID resets the refresh-errors button; a null or per-task ID leaves it
		// unchanged.
		if (taskID != null && taskID.equals("review.all.tasks.id")) {
			tasksPanel.getRefreshTasksErrorsButton().reconfigure(null);
		}
	}
	
	@Override
	public void handleServerRequestException(final ServerRequestException ex, final String taskID, final String taskSummary, final boolean operationRequestedByUser) {
		// Expired authentication only disconnects and shows a message in the panel; nothing is
		// added to the Results View.
		if (ex instanceof AuthDataExpiredException) {
			if (logger.isDebugEnabled()) {
				logger.debug("Authentication data expired, so the user must re-login");
			}
			
			tasksPanel.disconnect(true, false);
			
			// The message area is updated through AWTUtil.invokeLater rather than inline.
			AWTUtil.invokeLater(new Runnable() {
				@Override
				public void run() {
					// Show the session expired message.
					tasksPanel.getErrorMessageArea().setText(MessagesProvider.getInstance().getMessage("session_expired"));
					tasksPanel.getErrorMessageArea().setForeground(Colors.ERROR_COLOR);
					tasksPanel.getErrorMessageArea().setVisible(true);
				}
			});
		} else if (ex instanceof ServerOperationException) {
			final ServerOperationException operationException = (ServerOperationException) ex;
			OperationType operationType = operationException.getOperationType();
			// If the connection failed, show this error directly in the UI
			if (OperationType.CONNECT == operationType) {
				tasksPanel.disconnect(true, false);
	      	  	AWTUtil.invokeLater(new Runnable() {
	      	  		@Override
	      	  		public void run() {
	      	  			// Example: with details "timeout" the text becomes the localized message,
	      	  			// ": ", the server URL, " (timeout)" and a final period.
	      	  			String errorMessage = MessagesProvider.getInstance().getMessage("server_connection_cannot_be_established") + ": " + 
	      	  					ReviewContributeTasksPluginExtension.getCurrentServerURL() + "";
	      	  			// Append exception details when they exist. 
	      	  			String exceptionDetails = operationException.getExceptionDetails();
    	  				// Null or empty details give only the message, the URL and the period.
    	  				if (exceptionDetails != null && !exceptionDetails.isEmpty()) {
    	  					errorMessage += " (" + exceptionDetails + ")";
    	  				}
    	  				errorMessage = errorMessage + ".";
    	  				tasksPanel.getErrorMessageArea().setText(errorMessage);
    	  				tasksPanel.getErrorMessageArea().setForeground(Colors.ERROR_COLOR);
    	  				tasksPanel.getErrorMessageArea().setVisible(true);
	      	  		}
	      	  	}); 
			}
			// Show the exception description in the ResultsView panel
			AWTUtil.invokeLater(
					new Runnable() {
						@Override
						public void run() {
							// The DPI is flagged as automatic when the user did not request the
							// operation.
							ResultsViewDPI errorDPI = new ErrorDPI(taskID, taskSummary, operationException, !operationRequestedByUser);
							// An all-tasks failure is also attached to the refresh-errors button
							// so it can point at this entry.
							if ("review.all.tasks.id".equals(taskID)) {
								tasksPanel.getRefreshTasksErrorsButton().reconfigure(errorDPI);
							}
							// User-requested errors are selected and always shown; automatic ones
							// are shown only when the tab already holds results.
							presentDPIInResultsView(errorDPI, operationRequestedByUser, !operationRequestedByUser);
						}
					}
			);
		} else {
			// Any other ServerRequestException type is logged only, with no UI change.
			logger.error(ex, ex);
		}
	}
	
	@Override
	public void selectError(ResultsViewDPI errorDPI) {
		// The workspace is used here without the null check the other methods make.
		ResultsManager resultsManager = ReviewContributeTasksPluginExtension.getPluginWorkspaceAccess().getResultsManager();
		// Do not add the same exception more than once in the ResultsView.
		boolean addDPI = true;
		List<DocumentPositionedInfo> allResults = resultsManager.getAllResults(PluginConstants.RESULTS_VIEW_TAB_NAME);
		if (allResults != null) {
			// contains compares DPIs by equality, so an equal entry already in the tab is selected
			// instead of added again.
			addDPI = !allResults.contains(errorDPI);
		}
		if (addDPI) {
			resultsManager.addResult(
					PluginConstants.RESULTS_VIEW_TAB_NAME,
					errorDPI,
					ResultsManager.ResultType.PROBLEM,
					true,
					true);
		} else {
			resultsManager.selectResult(PluginConstants.RESULTS_VIEW_TAB_NAME, errorDPI);
		}
	}

	@Override
	public void clearErrors() {
		StandalonePluginWorkspace pluginWorkspace = ReviewContributeTasksPluginExtension.getPluginWorkspaceAccess();
		if (pluginWorkspace != null) {
			ResultsManager resultsManager = pluginWorkspace.getResultsManager();
			// Replaces the whole tab content with no problems.
			resultsManager.setResults(PluginConstants.RESULTS_VIEW_TAB_NAME, null, ResultsManager.ResultType.PROBLEM);
		}
	}

	@Override
	public void addWarning(String warninngMessage, OperationType operationType, ServerOperationException ex, String taskID, String taskSummary) {
		// The DPI is built on the caller's thread; only showing it is deferred.
		final ResultsViewDPI warnDPI = new WarnDPI(taskID, taskSummary, ex, warninngMessage, operationType);
		AWTUtil.invokeLater(
			new Runnable() {
				@Override
				public void run() {
					// Warnings are always selected and treated as non-automatic, so they are
					// always shown.
					presentDPIInResultsView(warnDPI, true, false);
				}
			}
		);
	}

	/**
	 * Add the given DPI in the Results View.
	 * 
	 * @param dpi The DPI.
	 * @param select Select the resource. 
	 * @param fromAutomaticOperation <code>true</code> if the result comes 
	 * 			   from an automatic operation executed by the plugin.
	 */
	private void presentDPIInResultsView(ResultsViewDPI dpi, boolean select, boolean fromAutomaticOperation) {
		StandalonePluginWorkspace pluginWorkspace = ReviewContributeTasksPluginExtension.getPluginWorkspaceAccess();
		
		if (pluginWorkspace != null) {
			ResultsManager resultsManager = pluginWorkspace.getResultsManager();
			List<DocumentPositionedInfo> allResults = resultsManager.getAllResults(PluginConstants.RESULTS_VIEW_TAB_NAME);
			// Show this exception if it's not an automatic operation
			// or if it's an automatic operation but there are other exceptions already shown. 
			if (!fromAutomaticOperation || !allResults.isEmpty()) {
				// Example: with 50 results, 50 + 1 - 50 = 1, so the oldest entry is removed and
				// the new one brings the count back to 50; with 30 results the count is negative
				// and nothing is removed.
				int toRemoveCount = allResults.size() + 1 - 50;
				// Keep only the last 50 results.
				if (toRemoveCount > 0) {
					List<DocumentPositionedInfo> toRemove = allResults.subList(0, toRemoveCount);
					for (DocumentPositionedInfo dpiToRemove : toRemove) {
						resultsManager.removeResult(PluginConstants.RESULTS_VIEW_TAB_NAME, dpiToRemove);
					}
				}
				
				// Read again after the removals so the last element checked below is the current
				// last entry.
				allResults = resultsManager.getAllResults(PluginConstants.RESULTS_VIEW_TAB_NAME);
				int allResultsSize = allResults.size();
				// Do not add a "Failed to get tasks" exception twice or more times in a row in the Results View.
				if (allResultsSize > 0 && dpi.isAutomaticOperation() && dpi.getOperationType() == OperationType.GET_TASKS) {
					DocumentPositionedInfo lastDPI = allResults.get(allResultsSize - 1);
					if (lastDPI instanceof ResultsViewDPI) {
						ResultsViewDPI lastResultsViewDPI = (ResultsViewDPI)lastDPI;
						// A similar last entry is removed, so the new one takes its place at the
						// end and the tab does not grow.
						if (lastResultsViewDPI.isSimmilarWith(dpi)) {
							resultsManager.removeResult(PluginConstants.RESULTS_VIEW_TAB_NAME, lastResultsViewDPI);
						}
					}
				}
				
				// The same select flag is passed for both boolean arguments.
				resultsManager.addResult(
						PluginConstants.RESULTS_VIEW_TAB_NAME,
						dpi,
						ResultsManager.ResultType.PROBLEM,
						select,
						select);
			}
		}
	}
}
