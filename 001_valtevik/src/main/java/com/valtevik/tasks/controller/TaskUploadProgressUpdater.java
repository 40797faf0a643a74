/*
 * Shows the local task's packaging progress in the view and, once the package file is ready, hands
 * it to the server requests handler for upload. The packager calls back into it. Status changes
 * write an upload status onto the local task and relayout it. A context map mismatch shows a
 * dialog that either resumes or runs the cancel callback. packagingDone either deletes the
 * package, if canceled, or clears older errors and starts the upload with a listener. Packaging
 * problems are reported through the view's errors handler as warnings or errors. The local task is
 * read from the model once, in the constructor, so later callbacks keep updating that same
 * instance.
 */
package com.valtevik.tasks.controller;

import com.valtevik.connection.ServerRequestsHandler;
import com.valtevik.connection.operation.OperationType;
import com.valtevik.connection.operation.exception.ServerOperationException;
import com.valtevik.tasks.packager.PackagerProgressUpdater;
import com.valtevik.tasks.packager.TaskPackagerException;
import com.valtevik.tasks.view.TasksView;
import com.valtevik.tasks.view.task.LocalTask;
import com.valtevik.tasks.view.task.renderer.local.TaskUploadDitamapMismatchDialog;
import com.valtevik.ui.MessagesProvider;

import java.io.File;
import java.net.URL;
import java.text.MessageFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.basic.io.FileSystemUtil;
import ro.sync.basic.util.URLUtil;

class TaskUploadProgressUpdater extends PackagerProgressUpdater {
  /**
   * Logger for logging.
   */
  private static final Logger log = LoggerFactory.getLogger(TaskUploadProgressUpdater.class);

  /**
   * Client for server requests.
   */
  private ServerRequestsHandler serverRequestsHandler;
  /**
   * Task being uploaded.
   */
  private LocalTask localTask;
  /**
   * Aborts the whole upload; run both when the user declines the map mismatch dialog and when
   * packaging fails.
   */
  private Runnable cancelTaskUpload;
  /**
   * Tasks view.
   */
  private TasksView view;
  /**
   * Tasks model.
   */
  private TasksListModel model;
  
  /**
   * Constructor.
   * 
   * @param serverRequestsHandler Client for server requests.
   * @param model Tasks model.
   * @param view Tasks view.
   * @param cancelTaskUpload Cancel task upload.
   */
  public TaskUploadProgressUpdater(
          ServerRequestsHandler serverRequestsHandler,
          TasksListModel model,
          TasksView view,
          Runnable cancelTaskUpload) {
    this.serverRequestsHandler = serverRequestsHandler;
    this.model = model;
    this.view = view;
    this.cancelTaskUpload = cancelTaskUpload;
    // Captured once here; warnings and errors below read the task title from the model again
    // instead of from this field.
    localTask = model.getLocalTask();
  }

  @Override
  public void updateProgressStatus(String status){
    localTask.setUploadStatus(status);
    view.relayoutLocalTask(localTask);
  }
  
  @Override
  public void packagingStarted(String taskTitle, Long dueDate) {
    super.packagingStarted(taskTitle, dueDate);

    MessagesProvider messagesProvider = MessagesProvider.getInstance();
    // The status is set on the task before relayout so the redrawn view already shows the
    // archiving message.
    localTask.setUploadStatus(messagesProvider.getMessage("archiving_files"));
    view.relayoutLocalTask(localTask);
  }
  
  @Override
  public void handleNoReviewFileIsReferencedInContextMap(URL ditaMapURL) {
    // Ask if upload should continue or not.
    updateProgressStatus(MessagesProvider.getInstance().getMessage("context_dita_map_mismatch"));
    TaskUploadDitamapMismatchDialog.Result dialogResult = new TaskUploadDitamapMismatchDialog(ditaMapURL).showDialog();
    // Any result other than UPLOAD_ANYWAY, including closing the dialog, falls into the cancel
    // branch.
    if (dialogResult == TaskUploadDitamapMismatchDialog.Result.UPLOAD_ANYWAY) {
      // Go ahead.
      updateProgressStatus(MessagesProvider.getInstance().getMessage("preparing_files"));
    } else { // Cancel upload.
      cancelTaskUpload.run();
    }
  }
  
  @Override
  public void packagingDone(File taskPackage, URL taskLocalBaseDir) {
    log.debug("----- Packaging done -------");
    
    // A null package means nothing was produced, so there is neither cleanup nor upload.
    if (taskPackage == null) {
      return;
    }
    
    // If the upload was canceled while packaging, the archive is deleted instead of sent, so no
    // package file is left behind.
    if(isCanceled()) {
      // Remove packaged file.
      FileSystemUtil.deleteRecursivelly(taskPackage);
      return;
    }
    
    // Remove any errors that we might have had before.
    view.getErrorsHandler().removeError(localTask.getID());

    // Change the work status
    MessagesProvider messagesProvider = MessagesProvider.getInstance();
    localTask.setUploadStatus(messagesProvider.getMessage("uploading_task"));
    view.relayoutLocalTask(localTask);
    if (log.isDebugEnabled()) {
      log.debug("Exported archive: " + taskPackage.getAbsolutePath());
    }

    // Upload the task.
    serverRequestsHandler.uploadTask(
            taskPackage, 
            uploadData, 
            new UploadTaskRequestListenerImpl(model, view, taskPackage), taskLocalBaseDir);
  }
  
  @Override
  public void cancel() {
    // Makes cancel idempotent: a second call neither repeats the superclass cancel nor sends
    // another cancel request to the server handler.
    if (isCanceled()) {
      return;
    }

    super.cancel();
    serverRequestsHandler.cancelUploadTask();
  }
  
  @Override
  public void cannotPackageFileWarn(URL reviewFileURL) {
    // The file description fills the localized "cannot_package_file" pattern; the warning is filed
    // under the upload operation and keyed to the local task's id key and title.
    String fileDescription = URLUtil.getDescription(reviewFileURL);
    String messageFormat = MessagesProvider.getInstance().getMessage("cannot_package_file");
    String message = MessageFormat.format(messageFormat, fileDescription);
    
    // Add a warning referencing the cause that could not be packaged.
    view.getErrorsHandler().addWarning(
            message,
            OperationType.UPLOAD_TASK,
            null,
            "review.local.task.id",
            model.getLocalTask().getTitle());
  }
  
  @Override
  public void packageFailed(TaskPackagerException ex) {
    // The upload is canceled before reporting; the packager exception is then wrapped as an upload
    // ServerOperationException with code -1 so the errors handler shows it like other server
    // failures for the local task.
    cancelTaskUpload.run();
    ServerOperationException operationException = new ServerOperationException(
            OperationType.UPLOAD_TASK, ex.getMessage(), ex, -1);
    view.getErrorsHandler().handleServerRequestException(
            operationException, 
            "review.local.task.id", 
            model.getLocalTask().getTitle(), 
            true);

  }
}
