package com.valtevik.tasks.controller;

import com.valtevik.connection.operation.OperationType;
import com.valtevik.connection.operation.exception.ServerOperationException;
import com.valtevik.connection.operation.exception.ServerRequestException;
import com.valtevik.connection.operation.listener.UploadTaskRequestListener;
import com.valtevik.tasks.view.TasksView;
import com.valtevik.tasks.view.task.LocalTask;
import com.valtevik.tasks.view.task.RemoteTask;
import com.valtevik.ui.MessagesProvider;

import java.io.File;
import java.net.HttpURLConnection;

import ro.sync.basic.io.FileSystemUtil;
import ro.sync.net.protocol.http.HttpExceptionWithDetails;

/**
 * Listens for the upload of the local task and refreshes the local tasks view based on the server operation. 
 *
 */
class UploadTaskRequestListenerImpl implements UploadTaskRequestListener {
	/**
	 * The model.
	 */
	private TasksListModel model;
	/**
	 * The tasks view.
	 */
	private TasksView view;
	/**
	 * The local task.
	 */
	private LocalTask localTask;
	/**
	 * The messages.
	 */
	private MessagesProvider messagesProvider = MessagesProvider.getInstance();
	
	/**
	 * The compressed package containing the task.
	 */
	private File taskPackage;

	/**
	 * Constructor.
	 * 
	 * @param model 	Model.
	 * @param view    	View.
	 * @param taskPackage	The compressed package containing the task. Can be <code>null</code>
	 * if no temporary package file was created.
	 */
	public UploadTaskRequestListenerImpl(TasksListModel model, TasksView view, File taskPackage) {
		super();
		this.model = model;
		this.view = view;
		this.taskPackage = taskPackage;
		// The local task is captured once here, so later callbacks update this instance even if
		// the model's local task changes meanwhile.
		localTask = model.getLocalTask();
	}

	@Override
	public void requestFailed(ServerRequestException ex) {
		// Default message
		String errorMessage = messagesProvider.getMessage("task_upload_error");
		
		// Check cause for a more specific message.
		Throwable cause = ex.getCause();
		if (cause instanceof HttpExceptionWithDetails) {
			HttpExceptionWithDetails exceptionWithDetails = (HttpExceptionWithDetails) cause;
			int statusCode = exceptionWithDetails.getReasonCode();
			// HTTP 413 means the server rejected the payload size, which gets its own message
			// instead of the generic one with details appended.
			if (statusCode == HttpURLConnection.HTTP_ENTITY_TOO_LARGE) {
				// Payload is too large.
				errorMessage = messagesProvider.getMessage("task_too_large_upload_error");
			} else {
				errorMessage += ": " + exceptionWithDetails.getLocalizedMessage();
			}
		}
		
		// The error is stored on the task before the relayout so the refreshed view shows it.
		localTask.setErrorMessage(errorMessage);
		
		refreshLocalTask();
		view.getErrorsHandler().handleServerRequestException(ex, 
				"review.local.task.id", localTask.getTitle(), true);
	}

	private void refreshLocalTask() {
		localTask.setUploading(false);
		view.relayoutLocalTask(localTask);
		view.scrollToLocalTaskVisible();
	}

	@Override
	public void requestEnded(boolean canceled, boolean exceptionThrown) {
		// On cancel the uploading flag must be cleared here, since neither requestFailed nor
		// tasksUploaded may run; the temporary package is deleted in every case.
		if (canceled) {
			refreshLocalTask();
		}
		// Cleanup
		if (taskPackage != null) {
			FileSystemUtil.deleteRecursivelly(taskPackage);
		}
	}

	@Override
	public void beforeRequestStarted() {
		// Clears the error left by a previous attempt so a retry starts without a stale message.
		view.getErrorsHandler().removeError("review.local.task.id");
		localTask.setErrorMessage(null);
	}

	@Override
	public void tasksUploaded(RemoteTask task) {
		// A null task or one without an ID is ignored, leaving the local task as it is.
		if (task != null && task.getID() != null){
			// Show the refreshing status.
			localTask.setUploadStatus(messagesProvider.getMessage("refreshing_tasks"));
			view.relayoutLocalTask(localTask);
			view.getErrorsHandler().removeError(localTask.getID());
			
			// Show the normal task.
			localTask.clear();
			view.relayoutLocalTask(localTask);
			model.add(task);
		}
	}

	@Override
	public void presentWarning(ServerOperationException ex) {
		// Present warning.
		view.getErrorsHandler().addWarning(ex.getExceptionDetails(), OperationType.UPLOAD_TASK, 
       		     ex, "review.local.task.id", localTask.getTitle());
	}
}
