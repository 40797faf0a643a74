package com.valtevik.tasks.controller;

import com.valtevik.connection.BrowserOpener;
import com.valtevik.connection.NotificationsServerRequestsHandler;
import com.valtevik.connection.ServerRequestsHandler;
import com.valtevik.connection.operation.OperationType;
import com.valtevik.connection.operation.exception.ServerOperationException;
import com.valtevik.connection.operation.exception.ServerRequestException;
import com.valtevik.connection.operation.listener.MergeTaskRequestListener;
import com.valtevik.connection.operation.listener.RetrieveTasksRequestListener;
import com.valtevik.connection.operation.listener.ServerRequestListener;
import com.valtevik.controller.BasePanelController;
import com.valtevik.controller.NotificationsControllerListener;
import com.valtevik.tasks.ReviewContributeTasksPluginExtension;
import com.valtevik.tasks.connection.requests.ServerAuthenticationManager;
import com.valtevik.tasks.files.FusionTaskFilesOpener;
import com.valtevik.tasks.packager.TaskPackager;
import com.valtevik.tasks.view.TasksOperationsHandler;
import com.valtevik.tasks.view.TasksView;
import com.valtevik.tasks.view.task.LocalTask;
import com.valtevik.tasks.view.task.RemoteTask;
import com.valtevik.tasks.view.task.renderer.resources.TopicReferenceInfo;
import com.valtevik.ui.AWTUtil;
import com.valtevik.ui.MessagesProvider;
import com.valtevik.view.ProgressDialog;
import com.valtevik.view.dpi.ResultsViewDPI;

import java.awt.event.MouseEvent;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.Timer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controller for the tasks view: retrieves the user's tasks from the server and acts on them, and
 * composes and uploads the local task.
 * 
 * THREADING: the server requests run on worker threads; their listeners are called there.
 */
public class TasksPanelController extends BasePanelController 
    implements TasksOperationsHandler, NotificationsControllerListener {

  private static final Logger log = LoggerFactory.getLogger(TasksPanelController.class);

  /**
   * Id of the refresh of all tasks, used for its errors.
   */
  private static final String ALL_TASKS_ID = "review.all.tasks.id";

  /**
   * Time between two periodic refreshes of the tasks, until the server gives another one.
   */
  private static final int DEFAULT_REFRESH_TIME = 60 * 1000;

  /**
   * The tasks view.
   */
  private final TasksView tasksView;

  /**
   * The tasks.
   */
  private final TasksListModel model = new TasksListModel();

  /**
   * Handles the local task.
   */
  private final LocalTaskHandler localTaskHandler;

  /**
   * Refreshes the tasks periodically while connected and without real time updates. Created by
   * {@link #getRefreshTimer()}, which runs inside the base constructor: it must have no
   * initializer.
   */
  private Timer refreshTimer;

  /**
   * <code>true</code> if a refresh was asked for while another one was running.
   */
  private final AtomicBoolean refreshPending = new AtomicBoolean();

  /**
   * The progress of the current upload, if any.
   */
  private volatile TaskUploadProgressUpdater uploadProgressUpdater;

  /**
   * Constructor.
   * 
   * @param tasksView The tasks view.
   * @param serverRequestsHandler Server requests handler.
   * @param notificationsServerRequestsHandler Notifications server requests handler.
   * @param authenticationManager Authentication manager.
   * @param browserOpener Browser opener.
   */
  public TasksPanelController(TasksView tasksView, ServerRequestsHandler serverRequestsHandler,
      NotificationsServerRequestsHandler notificationsServerRequestsHandler,
      ServerAuthenticationManager authenticationManager, BrowserOpener browserOpener) {
    super(tasksView, serverRequestsHandler, notificationsServerRequestsHandler, authenticationManager, browserOpener);
    this.tasksView = tasksView;
    // The handler works on the same model, so edits to the local task and the tasks list share one
    // LocalTask.
    this.localTaskHandler = new LocalTaskHandler(tasksView, model);
    // Registered last, because notifications may call back at once and need tasksView and
    // localTaskHandler set.
    notificationsController.addListener(this);
  }

  /**
   * @return The tasks shown in the view.
   */
  public TasksListModel getModel() {
    // The same instance for the whole life of the controller, so views can keep it as their list
    // model.
    return model;
  }

  @Override
  protected Timer getRefreshTimer() {
    // The null check also makes every later call return the same timer, so start, stop and
    // setDelay all act on one instance.
    if (refreshTimer == null) {
      // The delay is in milliseconds: 60 * 1000 is one minute, until setRefreshTime changes it.
      refreshTimer = new Timer(DEFAULT_REFRESH_TIME, e -> {
        // A tick can still arrive after signing out; it is ignored then.
        if (isConnected()) {
          refreshRemoteTasks(false);
        }
      });
    }
    return refreshTimer;
  }

  @Override
  protected void clearModel() {
    // The local task is kept, only the tasks of the server are dropped.
    model.clearRemoteTasks();
  }

  @Override
  protected void connectedCallback() {
    // The tasks view starts the real time updates, once per log-in for both views.
    try {
      // A failure is only logged, so signing in still completes without real time updates.
      notificationsController.initNotifications(notificationsServerRequestsHandler);
    } catch (URISyntaxException | IOException e) {
      log.error(e.getMessage(), e);
    }
  }

  @Override
  public void disconnectGui(boolean clearErrors, boolean reconfigureView) {
    // Stops both sources of refreshes of this controller, the periodic timer and the real time
    // updates, before the base class handles the rest.
    getRefreshTimer().stop();
    notificationsController.disconnect();
    super.disconnectGui(clearErrors, reconfigureView);
  }

  @Override
  protected void doRefresh(boolean fromUserRequest) {
    refreshRemoteTasks(fromUserRequest);
  }

  @Override
  public void viewResized() {
    // The rows follow the width of the view by themselves.
  }

  /**
   * Reports the timer state, not whether a tasks request is in flight.
   */
  @Override
  protected boolean isRefreshRemoteTasksRunning() {
    // The periodic refresh is on.
    return getRefreshTimer().isRunning();
  }

  /**
   * Reads the tasks from the server again, at the user's request.
   */
  public void refresh() {
    refreshRemoteTasks(true);
  }

  /**
   * Reads the tasks from the server and shows them. If a refresh is already running, another one
   * follows it.
   * 
   * @param fromUserRequest <code>true</code> if the user asked for it, so errors are brought to
   * attention.
   */
  private void refreshRemoteTasks(boolean fromUserRequest) {
    // Each call creates its own listener, so the started flag belongs to this request only.
    serverRequestsHandler.getTasks(null, new RetrieveTasksRequestListener() {
      private boolean started;

      @Override
      public void beforeRequestStarted() {
        started = true;
        AWTUtil.invokeLater(() -> tasksView.setRefreshInProgressIconVisible(true));
      }

      @Override
      public void setRefreshTime(int refreshTime) {
        // A zero or negative time keeps the current delay. The new delay applies to the following
        // ticks.
        if (refreshTime > 0) {
          getRefreshTimer().setDelay(refreshTime);
        }
      }

      @Override
      public void tasksRetrieved(List<RemoteTask> tasks) {
        // A null answer counts as no tasks, because setRemoteTasks rejects null.
        List<RemoteTask> remoteTasks = tasks == null ? new ArrayList<>() : tasks;
        tasksView.getErrorsHandler().removeError(ALL_TASKS_ID);
        model.setRemoteTasks(remoteTasks);
        // The notifications see the same list that the model shows.
        notificationsController.handleNotifications(remoteTasks);
      }

      @Override
      public void requestFailed(ServerRequestException ex) {
        // Only a user-requested refresh brings its error to attention; periodic failures are
        // recorded quietly under ALL_TASKS_ID.
        tasksView.getErrorsHandler().handleServerRequestException(ex, ALL_TASKS_ID, null, fromUserRequest);
      }

      @Override
      public void requestEnded(boolean canceled, boolean exceptionThrown) {
        if (started) {
          AWTUtil.invokeLater(() -> tasksView.setRefreshInProgressIconVisible(false));
          // getAndSet clears the flag atomically, so several refreshes asked for during one run
          // cause a single follow-up refresh.
          if (refreshPending.getAndSet(false)) {
            refreshRemoteTasks(false);
          }
        } else {
          // Another refresh is running: read the tasks again when it ends.
          refreshPending.set(true);
        }
      }
    });
  }

  @Override
  public void openInBrowser(RemoteTask remoteTask) {
    try {
      browserOpener.openWebpage(serverRequestsHandler.getTaskLink(remoteTask.getID()));
    } catch (Exception e) {
      // Any failure, including the link lookup, is shown under the task's id as a GET_TASKS error.
      handleTaskError(e, OperationType.GET_TASKS, remoteTask);
    }
  }

  @Override
  public void openActivityInBrowser(RemoteTask remoteTask) {
    try {
      // The task link with "/activity" appended.
      browserOpener.openWebpage(serverRequestsHandler.getTaskLink(remoteTask.getID()) + "/activity");
    } catch (Exception e) {
      handleTaskError(e, OperationType.GET_TASKS, remoteTask);
    }
  }

  /**
   * Opens the map of the task in the editor, if the task has one.
   * 
   * @param remoteTask The task.
   */
  public void openTaskMapInEditor(RemoteTask remoteTask) {
    // Without a server in use, nothing is opened and nothing is reported.
    String serverUrl = authenticationManager.getServerUrlInUse().orElse(null);
    if (serverUrl != null) {
      if (serverUrl.endsWith("/")) {
        serverUrl = serverUrl.substring(0, serverUrl.length() - 1);
      }
      new FusionTaskFilesOpener(remoteTask, serverUrl).openContextMap();
    }
  }

  /**
   * Reopens the review of the task.
   * 
   * @param remoteTask The task.
   */
  public void openReview(RemoteTask remoteTask) {
    runThenRefresh("Open review", () -> serverRequestsHandler.openReview(remoteTask.getID()));
  }

  /**
   * Closes the review of the task.
   * 
   * @param remoteTask The task.
   */
  public void closeReview(RemoteTask remoteTask) {
    runThenRefresh("Close review", () -> serverRequestsHandler.closeReview(remoteTask.getID()));
  }

  /**
   * Marks the task as integrated.
   * 
   * @param remoteTask The task.
   */
  public void markAsIntegrated(RemoteTask remoteTask) {
    runThenRefresh("Mark as integrated", () -> serverRequestsHandler.markAsIntegrated(remoteTask.getID()));
  }

  /**
   * Runs a request on a worker thread, then reads the tasks again.
   */
  private void runThenRefresh(String name, Runnable request) {
    // The request runs off the calling thread. If it throws, the thread ends without refreshing.
    // The thread is named after the action.
    new Thread(() -> {
      request.run();
      refreshRemoteTasks(false);
    }, name).start();
  }

  /**
   * Deletes the task from the server.
   * 
   * @param remoteTask The task.
   */
  public void deleteTask(RemoteTask remoteTask) {
    serverRequestsHandler.deleteTask(remoteTask.getID(), new ServerRequestListener() {
      @Override
      public void beforeRequestStarted() {
        tasksView.getErrorsHandler().removeError(remoteTask.getID());
      }

      @Override
      public void requestFailed(ServerRequestException ex) {
        tasksView.getErrorsHandler().handleServerRequestException(
            ex, remoteTask.getID(), remoteTask.getSummary(), true);
      }

      @Override
      public void requestEnded(boolean canceled, boolean exceptionThrown) {
        // The tasks are read again only after a successful deletion.
        if (!canceled && !exceptionThrown) {
          refreshRemoteTasks(false);
        }
      }
    });
  }

  /**
   * Gets the changes of the task: they are merged into the local files of the task.
   * 
   * @param remoteTask The task.
   */
  public void getChanges(RemoteTask remoteTask) {
    ProgressDialog[] progressDialog = new ProgressDialog[1];
    // Created synchronously on the AWT thread, so the dialog exists before the request starts. The
    // array lets the lambda hand it back.
    AWTUtil.invokeSynchronously(() -> progressDialog[0] = new ProgressDialog(
        MessagesProvider.getInstance().getMessage("get_changes")) {
      @Override
      protected void doCancel() {
        super.doCancel();
        // Cancelling the dialog also cancels the merge of the changes.
        serverRequestsHandler.cancelMergeChanges();
      }
    });
    ProgressDialog dialog = progressDialog[0];
    serverRequestsHandler.getChanges(remoteTask.getID(), new MergeTaskRequestListener() {
      // Set from worker threads and read on the AWT thread.
      private volatile boolean progressClosed;

      @Override
      public void beforeRequestStarted() {
        tasksView.getErrorsHandler().removeError(remoteTask.getID());
        AWTUtil.invokeLater(() -> {
          // The show is queued, so closeProgress may already have run; the flag keeps a closed
          // dialog from reappearing.
          if (!progressClosed) {
            dialog.setVisible(true);
          }
        });
      }

      @Override
      public void updateProgressStatus(String status) {
        AWTUtil.invokeLater(() -> dialog.setStatus(status));
      }

      @Override
      public void mergeApplicationWillStart() {
        // The dialog is hidden before the changes are applied to the files.
        closeProgress();
      }

      @Override
      public void mergeOperationWillStart() {
        // The merge is applied without progress.
      }

      @Override
      public void mergeOperationEnded() {
        // Reads the tasks again, since merging changes them on the server.
        refreshRemoteTasks(false);
      }

      @Override
      public void closeProgress() {
        progressClosed = true;
        AWTUtil.invokeLater(() -> dialog.setVisible(false));
      }

      @Override
      public void presentWarning(ServerOperationException ex) {
        tasksView.getErrorsHandler().addWarning(ex.getExceptionDetails(), OperationType.GET_CHANGES, ex,
            remoteTask.getID(), remoteTask.getSummary());
      }

      @Override
      public void requestFailed(ServerRequestException ex) {
        tasksView.getErrorsHandler().handleServerRequestException(
            ex, remoteTask.getID(), remoteTask.getSummary(), true);
      }

      @Override
      public void requestEnded(boolean canceled, boolean exceptionThrown) {
        // Runs after success, failure or cancel. Hiding an already hidden dialog is harmless.
        closeProgress();
      }
    });
  }

  /**
   * Presents the error of an operation on a task.
   */
  private void handleTaskError(Exception e, OperationType operationType, RemoteTask remoteTask) {
    // A ServerRequestException keeps its own details; any other exception is wrapped with the
    // operation type.
    ServerRequestException ex = e instanceof ServerRequestException 
        ? (ServerRequestException) e : new ServerOperationException(operationType, e);
    tasksView.getErrorsHandler().handleServerRequestException(ex, remoteTask.getID(), remoteTask.getSummary(), true);
  }

  // ___________________________ The local task ___________________________

  @Override
  public LocalTaskHandler getLocalTaskHandler() {
    return localTaskHandler;
  }

  @Override
  public void setLocalTaskSummary(String summary) {
    localTaskHandler.setTitle(summary);
  }

  @Override
  public void removeLocalTaskReviewFile(URL reviewFileURL) {
    localTaskHandler.removeReviewFile(reviewFileURL);
  }

  @Override
  public void removeLocalTaskReviewFiles(List<URL> selectedReviewFileURLs) {
    localTaskHandler.removeReviewFiles(selectedReviewFileURLs);
  }

  @Override
  public void removeAllLocalTaskReviewFiles() {
    localTaskHandler.removeAllLocalTaskReviewFiles();
  }

  @Override
  public void addLocalTaskReviewFiles(List<URL> reviewFileURLList, List<TopicReferenceInfo> ignoredResources,
      boolean addContextMap) {
    localTaskHandler.addReviewFiles(reviewFileURLList, ignoredResources, false);
  }

  @Override
  public int getLocalTaskReviewFilesCount() {
    return localTaskHandler.getLocalTaskReviewFilesCount();
  }

  @Override
  public void removeLocalTaskContextMap() {
    localTaskHandler.rootMapChagedByUser(null);
  }

  @Override
  public void setLocalTaskContextMap(URL contextMapURL, boolean ignore) {
    localTaskHandler.rootMapChagedByUser(contextMapURL);
  }

  @Override
  public URL getLocalTaskContextMap() {
    return localTaskHandler.getRootMap();
  }

  @Override
  public URL getDITARootMap() {
    return localTaskHandler.getRootMap();
  }

  @Override
  public void removeAllLocalTaskIgnoredResources() {
    localTaskHandler.removeAllLocalTaskIgnoredResources();
  }

  @Override
  public Set<TopicReferenceInfo> getLocalTaskIgnoredResources() {
    return localTaskHandler.getLocalTaskIgnoredResources();
  }

  @Override
  public void scrollToLocalTaskVisible() {
    localTaskHandler.scrollToLocalTaskVisible();
  }

  @Override
  public void previewLocalTaskRefrences() {
    LocalTask localTask = model.getLocalTask();
    localTask.setPreview(true);
    tasksView.relayoutLocalTask(localTask);
  }

  @Override
  public void cancelLocalTask() {
    LocalTask localTask = model.getLocalTask();
    // The first cancel leaves the preview; only a cancel while editing clears the task.
    if (localTask.isPreview()) {
      // Back to editing the task.
      localTask.setPreview(false);
    } else {
      localTask.clear();
    }
    // Any error shown for the local task goes away with it.
    tasksView.getErrorsHandler().removeError(localTask.getID());
    tasksView.relayoutLocalTask(localTask);
  }

  @Override
  public void uploadLocalTask() {
    uploadLocalTask(localTaskHandler::detectReferenceFiles, null);
  }

  @Override
  public void uploadLocalTask(ReferenceFilesProvider referenceFilesProvider, Set<URL> excludedFiles) {
    // Editors are asked to save before the files are read for packaging.
    tasksView.askEditorsForSave();
    LocalTask localTask = model.getLocalTask();
    // The uploading state is shown before the worker thread starts, so the user sees it at once.
    localTask.setErrorMessage(null);
    localTask.setUploadStatus(MessagesProvider.getInstance().getMessage("preparing_files"));
    localTask.setUploading(true);
    tasksView.relayoutLocalTask(localTask);

    TaskUploadProgressUpdater updater = new TaskUploadProgressUpdater(
        serverRequestsHandler, model, tasksView, this::cancelTaskUpload) {
      @Override
      public void packagingStarted(String taskTitle, Long dueDate) {
        // The packager knows the title only.
        super.packagingStarted(taskTitle, dueDate != null ? dueDate : localTask.getDueDate());
      }
    };
    // Published before the thread starts, so cancelTaskUpload can reach this upload immediately.
    uploadProgressUpdater = updater;
    new Thread(() -> {
      try {
        // LinkedHashSet keeps the order and drops duplicates. Working on copies leaves the local
        // task's own lists untouched.
        Set<URL> reviewFiles = new LinkedHashSet<>(localTask.getReviewFiles());
        Set<URL> contextFiles = new LinkedHashSet<>();
        // Context order: the root map, then the ditaval, then the references.
        if (localTask.getRootMap() != null) {
          contextFiles.add(localTask.getRootMap());
        }
        if (localTask.getDitaval() != null) {
          contextFiles.add(localTask.getDitaval());
        }
        // References are added only when the task includes them and a provider is given.
        if (localTask.isIncludeReferences() && referenceFilesProvider != null) {
          contextFiles.addAll(referenceFilesProvider.getReferenceFiles());
        }
        // A null set means nothing is excluded.
        if (excludedFiles != null) {
          reviewFiles.removeAll(excludedFiles);
          contextFiles.removeAll(excludedFiles);
        }
        // A file that is both a review file and a context file is sent once, as a review file. For
        // example, a root map also listed for review is only a review file.
        contextFiles.removeAll(reviewFiles);
        // A cancel during reference detection skips the packaging.
        if (!updater.isCanceled()) {
          TaskPackager.packageTask(localTask.getTitle(), reviewFiles, contextFiles, null, updater,
              OperationType.UPLOAD_TASK);
        }
      } catch (Exception e) {
        log.error(e.getMessage(), e);
        // Cancels the updater and resets the uploading state before showing the error under the
        // local task's id.
        cancelTaskUpload();
        tasksView.getErrorsHandler().handleServerRequestException(
            new ServerOperationException(OperationType.UPLOAD_TASK, e), localTask.getID(), localTask.getTitle(), true);
      }
    }, "Upload task").start();
  }

  @Override
  public void cancelTaskUpload() {
    // Read once into a local variable, so the null check and the cancel use the same updater.
    TaskUploadProgressUpdater updater = uploadProgressUpdater;
    if (updater != null) {
      updater.cancel();
    }
    LocalTask localTask = model.getLocalTask();
    localTask.setUploading(false);
    tasksView.relayoutLocalTask(localTask);
  }

  @Override
  public void openInEditor(URL url) {
    ReviewContributeTasksPluginExtension.getPluginWorkspaceAccess().open(url);
  }

  @Override
  public void delegateMouseEventToTasksList(MouseEvent e) {
    tasksView.delegateMouseEventToTasksList(e);
  }

  @Override
  public void showError(ResultsViewDPI errorResult) {
    tasksView.getErrorsHandler().selectError(errorResult);
  }

  // ___________________________ Notifications ___________________________

  @Override
  public void handleNotAllowedCallback(List<String> notAllowedTopicsIds) {
    // Only logged; no tasks are changed.
    log.debug("Notifications not allowed for {}", notAllowedTopicsIds);
  }

  @Override
  public void handleConnected() {
    // Real time updates replace the periodic refresh.
    getRefreshTimer().stop();
  }

  @Override
  public void handleDisconnected() {
    // Polling resumes only while signed in, so losing the real time updates after signing out does
    // not restart it.
    if (isConnected()) {
      getRefreshTimer().start();
    }
  }

  @Override
  public void handleMessageOnUserTasksTopic(Object... args) {
    // The whole list is read again rather than a single task updated.
    refreshRemoteTasks(false);
  }

  @Override
  public void handleMessageOnTaskTopic(String taskId, Object... args) {
    refreshRemoteTasks(false);
  }
}
