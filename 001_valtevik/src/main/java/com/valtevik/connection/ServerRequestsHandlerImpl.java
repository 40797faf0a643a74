/*
 * Sends the plugin's review-task, project-workspace, file-upload and notification requests to the
 * server through a ServerRequestExecutorImpl, and turns the JSON replies into model objects with a
 * Jackson mapper that ignores unknown fields. Most long-running operations (task list, projects,
 * branches, files, commit status, pull, push, new folder, upload) each have their own
 * single-thread executor and an AtomicReference holding the last Future. While that Future is
 * pending, a new call is turned away at once. Otherwise a Runnable is submitted that calls
 * beforeRequestStarted, the matching protected ...FromServer method, the result or failure
 * callback and requestEnded, and then clears the reference. Task retrieval also merges per-task
 * activity statistics with those kept in the options and saves the result. Deletion runs untracked
 * on a cached pool, and the review, URL and token methods run on the caller's thread.
 */
package com.valtevik.connection;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.valtevik.connection.operation.OperationType;
import com.valtevik.connection.operation.exception.ServerOperationException;
import com.valtevik.connection.operation.exception.ServerRequestException;
import com.valtevik.connection.operation.listener.IncommingCommitStatusRequestListener;
import com.valtevik.connection.operation.listener.MergeTaskRequestListener;
import com.valtevik.connection.operation.listener.NewFolderRequestListener;
import com.valtevik.connection.operation.listener.OutgoingCommitStatusRequestListener;
import com.valtevik.connection.operation.listener.PullIncommingChangesRequestListener;
import com.valtevik.connection.operation.listener.PushOutgoingChangesRequestListener;
import com.valtevik.connection.operation.listener.RetrieveProjectBranchesRequestListener;
import com.valtevik.connection.operation.listener.RetrieveProjectFilesRequestListener;
import com.valtevik.connection.operation.listener.RetrieveProjectsRequestListener;
import com.valtevik.connection.operation.listener.RetrieveTasksRequestListener;
import com.valtevik.connection.operation.listener.ServerRequestListener;
import com.valtevik.connection.operation.listener.UploadTaskRequestListener;
import com.valtevik.connection.operation.response.FileUploadResponse;
import com.valtevik.connection.operation.response.IncommingCommitStatusResponse;
import com.valtevik.connection.operation.response.OutgoingCommitStatusResponse;
import com.valtevik.connection.operation.response.PullIncommingChangesResponse;
import com.valtevik.project.NewFolderInfo;
import com.valtevik.project.ProjectBranchesInfo;
import com.valtevik.project.ProjectFileInfo;
import com.valtevik.project.ProjectInfo;
import com.valtevik.tasks.ReviewContributeTasksPlugin;
import com.valtevik.tasks.ReviewContributeTasksPluginExtension;
import com.valtevik.tasks.connection.TasksActivityInformation;
import com.valtevik.tasks.connection.TasksActivityUtil;
import com.valtevik.tasks.connection.datamapping.TaskDetails;
import com.valtevik.tasks.connection.requests.ConnectionType;
import com.valtevik.tasks.connection.requests.GetChangesOperationHandler;
import com.valtevik.tasks.connection.requests.ServerAuthenticationManager;
import com.valtevik.tasks.connection.requests.ServerRequestExecutorImpl;
import com.valtevik.tasks.options.OptionTag;
import com.valtevik.tasks.options.OptionsManager;
import com.valtevik.tasks.options.OptionsUtils;
import com.valtevik.tasks.util.ExceptionInfoUtil;
import com.valtevik.tasks.view.task.RemoteTask;
import com.valtevik.ui.MessagesProvider;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.charset.UnsupportedCharsetException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class that handles the requests to the server.
 */
public class ServerRequestsHandlerImpl implements ServerRequestsHandler, NotificationsServerRequestsHandler {

  /**
   * Logger for logging.
   */
  private static final Logger log = LoggerFactory.getLogger(ServerRequestsHandlerImpl.class);
  
  /**
   * JSON object mapper.
   */
  private final ObjectMapper mapper = new ObjectMapper();

  /**
   * Executor used for getting the tasks list from server.
   */
  private final ExecutorService retrieveTasksExecutor = Executors.newSingleThreadExecutor();

  /**
   * Last request handler used for getting the tasks list from server.
   */
  private final AtomicReference<Future<?>> lastRetrieveTasksFuture = new AtomicReference<>();
  
  /**
   * Executor used for getting the projects list from server.
   */
  private final ExecutorService retrieveProjectsExecutor = Executors.newSingleThreadExecutor();

  /**
   * Last request handler used for getting the projects list from server.
   */
  private final AtomicReference<Future<?>> lastRetrieveProjectsFuture = new AtomicReference<>();
  
  /**
   * Executor used for getting the project files list from server.
   */
  private final ExecutorService retrieveProjectFilesExecutor = Executors.newSingleThreadExecutor();

  /**
   * Last request handler used for getting the project files list from server.
   */
  private final AtomicReference<Future<?>> lastRetrieveProjectFilesFuture = new AtomicReference<>();
  
  /**
   * Executor used for getting the incoming commit status
   * from server.
   */
  private final ExecutorService incommingCommitStatusExecutor = Executors.newSingleThreadExecutor();

  /**
   * Last request handler used for getting the incoming commit status
   * from server.
   */
  private final AtomicReference<Future<?>> lastIncommingCommitStatusFuture = new AtomicReference<>();
  
  /**
   * Executor used for getting the outgoing commit status
   * from server.
   */
  private final ExecutorService outgoingCommitStatusExecutor = Executors.newSingleThreadExecutor();

  /**
   * Last request handler used for getting the outgoing commit status
   * from server.
   */
  private final AtomicReference<Future<?>> lastOutgoingCommitStatusFuture = new AtomicReference<>();
  
  /**
   * Executor used for pull the incoming changes to
   * from server.
   */
  private final ExecutorService pullChangesExecutor = Executors.newSingleThreadExecutor();

  /**
   * Last request handler used for pull the incoming changes
   * from server.
   */
  private final AtomicReference<Future<?>> pullChangesFuture = new AtomicReference<>();

  /**
   * Executor used for pushing the outgoing changes to
   * from server.
   */
  private final ExecutorService pushChangesExecutor = Executors.newSingleThreadExecutor();

  /**
   * Last request handler used for pushing the outgoing changes
   * from server.
   */
  private final AtomicReference<Future<?>> pushChangesFuture = new AtomicReference<>();
  
  
  /**
   * Executor used for adding a new folder. 
   */
  private final ExecutorService newFolderExecutor = Executors.newSingleThreadExecutor();

  /**
   * Last request handler used for adding a new folder from server.
   */
  private final AtomicReference<Future<?>> newFolderFuture = new AtomicReference<>();

  /**
   * Executor used for getting the project branches list from server.
   */
  private final ExecutorService retrieveProjectBranchesExecutor = Executors.newSingleThreadExecutor();

  /**
   * Last request handler used for getting the project branches list from server.
   */
  private final AtomicReference<Future<?>> lastRetrieveProjectBranchesFuture = new AtomicReference<>();
  
  /**
   * Executor used for deleting the tasks.
   */
  private final ExecutorService deleteTasksExecutor = Executors.newCachedThreadPool();
  
  /**
   * Executor used for uploading the task package.
   */
  private final ExecutorService uploadTasksExecutor = Executors.newSingleThreadExecutor();
  
  /**
   * Last request handler used to upload a task.
   */
  private final AtomicReference<Future<?>> lastUploadTasksFuture = new AtomicReference<>();
  
  /**
   * The operations handler for the "Get changes" operation.
   */
  private GetChangesOperationHandler getChangesOperationsHandler;
  
  /**
   * Server request executor.
   */
  private ServerRequestExecutorImpl serverRequestExecutor;
  
  /**
   * Opens a server URL in a web-browser. 
   */
  private BrowserOpener browserOpener;

  /**
   * Manager for server authentication.
   */
  private ServerAuthenticationManager serverAuthenticationManager;
  
  /**
   * Constructor.
   * 
   * @param getChangesOperationsHandler The "Get changes" operation handler.
   * @param serverRequestExecutor Server request executor.
   * @param browserOpener Opens webpages in a configured web browser.
   * @param serverAuthenticationManager Server authentication manager.
   */
  public ServerRequestsHandlerImpl(
      GetChangesOperationHandler getChangesOperationsHandler,
      ServerRequestExecutorImpl serverRequestExecutor, BrowserOpener browserOpener,
      ServerAuthenticationManager serverAuthenticationManager) {
    // The collaborators are stored as given, with no null checks; the request executor is used by
    // nearly every method, the authentication manager only by getConnectionServerUrl and
    // getUserId.
    this.serverRequestExecutor = serverRequestExecutor;
    this.getChangesOperationsHandler = getChangesOperationsHandler;
    this.browserOpener = browserOpener;
    this.serverAuthenticationManager = serverAuthenticationManager;
    // With FAIL_ON_UNKNOWN_PROPERTIES off, every readValue in this class accepts server JSON that
    // carries fields RemoteTask, ProjectInfo or the other model classes do not declare. Without
    // it, such a reply would throw and surface as a ServerOperationException for that operation.
    mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
  }
  
  
  /**
   * Returns at once and runs on the cached pool, so several deletions can run side by side, and
   * none is tracked or cancellable through this class. The listener may be null, as when
   * uploadTask removes an abandoned upload, and every callback below is guarded for that case.
   */
  @Override
  /**
   * Delets a task.
   * 
   * @param taskID The ID of the task to be deleted.
   * @param deleteTaskRequestListener Listener notified before the requests starts, on failure
   * or when finishes.
   */
  public void deleteTask(final String taskID, final ServerRequestListener deleteTaskRequestListener) {
    deleteTasksExecutor.submit(new Runnable() {
      @Override
      public void run() {
        if (deleteTaskRequestListener != null) {
          deleteTaskRequestListener.beforeRequestStarted();
        }
        // Stays false for failures that are swallowed (interruption or HTTP 401), so requestEnded
        // then reports a normal end.
        boolean errorHappened = false;
        try {
          HttpURLConnection con = null; 
          try {
            String version = getEditorVersion();
            // The request form rests on an exact string match. Only when getEditorVersion returns
            // "18.1" is a POST with an empty body sent to ".../tasks/{id}/delete"; any other
            // value, null included, sends DELETE to ".../tasks/{id}" with no entity.
            boolean postMethod = "18.1".equals(version);
            String tasksURL = "/api/review/tasks/" + taskID; 
            if (postMethod) {
              tasksURL += "/delete";
            }
            try {
              // Only opening the connection matters here, and the response body is never read. A
              // failure surfaces from openConnection as ServerRequestException, which skips the
              // options clean-up below.
              con = serverRequestExecutor.openConnection(
                        serverRequestExecutor.getServerRequestURL(tasksURL),
                        postMethod ? ConnectionType.POST : ConnectionType.DELETE,
                        postMethod ? new StringEntity("") : null,
                        null,
                        OperationType.DELETE_TASK);
              // Clean options.
              TasksActivityInformation lastTasksInfoFromOptions = OptionsUtils.getLastTasksActivityFromOptions();
              // Drops the deleted task's stored activity entry, keyed through
              // getTaskActivityInfoId, and rewrites the options only when an entry was actually
              // removed.
              boolean removed = lastTasksInfoFromOptions.removeTaskActivity(
                  TasksActivityUtil.getTaskActivityInfoId(taskID));
              if (removed) {
                OptionsUtils.saveTasksInformationInOptions(lastTasksInfoFromOptions);
              }
            } catch (UnsupportedEncodingException e) {
              // ignored, shouldn't happen.
            }
          } catch(ServerRequestException e) {
            // A failure is swallowed when the thread was interrupted or the server answered 401
            // Unauthorized. For example, a ServerOperationException with code 401 leaves
            // errorHappened false and makes no requestFailed call, while code 500 is reported.
            boolean ignore = 
                Thread.currentThread().isInterrupted()
                || 
                (e instanceof ServerOperationException && 
                    ((ServerOperationException)e).getHttpResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED);
            if(!ignore) {
              errorHappened = true;
              if(deleteTaskRequestListener != null) {
                deleteTaskRequestListener.requestFailed(e);
              }
            }
          } finally {
            // The connection is released whether the request and the options update succeeded or
            // not.
            if (con != null) {
              con.disconnect();
            }
          }
        } finally {
          // requestEnded fires even when the options code throws an unchecked exception, and it
          // reports the interrupt flag and whether a failure was reported.
          if(deleteTaskRequestListener != null) {
            deleteTaskRequestListener.requestEnded(
                Thread.currentThread().isInterrupted(),
                errorHappened);
          }
        }
      }
    });
  }

  /**
   * @return The current Oxygen version.
   */
  protected String getEditorVersion() {
    // Protected, so a subclass can return another version string and so change the POST or DELETE
    // choice in deleteTask.
    return ReviewContributeTasksPluginExtension.getPluginWorkspaceAccess().getVersion();
  }
  
  /**
   * Only one task-list request runs at a time. While the last Future is neither cancelled nor
   * done, a new call gets requestEnded(true, false) at once, with no beforeRequestStarted and no
   * result. A cancelled Future counts as finished, so cancelGetTasks followed by getTasks submits
   * a fresh request even if the old thread is still unwinding.
   */
  @Override
  /**
   * Gets the tasks from the server and notifies the given listener to be notified when the workspace action
   * concludes.
   * 
   * @param taskId - the task id if we want to retrieve one task, null if we want all the available tasks for the current user
   * 
   * @param retrieveTasksListener - request listener to update the UI when the async workspace action is done
   */
  public void getTasks(final String taskId, final RetrieveTasksRequestListener retrieveTasksListener) {
    // If we have a previous task which is not cancelled and not done, another pending request is in progress
    // and we can cancel this one.
    Future<?> lastRetrieveTasks = lastRetrieveTasksFuture.get();
    if(lastRetrieveTasks != null && !lastRetrieveTasks.isCancelled() && !lastRetrieveTasks.isDone()) {
      retrieveTasksListener.requestEnded(true, false);
    } else {
      lastRetrieveTasksFuture.set(retrieveTasksExecutor.submit(new Runnable() {
        @Override
        public void run() {
          // Stays null when the server sends no body; tasksRetrieved then receives null and the
          // activity merge is skipped.
          List<RemoteTask> tasks = null;
          boolean exceptionOccured = false;
          try {
            // Notify the task that we are about to perform the request.
            retrieveTasksListener.beforeRequestStarted();

            try {
              // The tasks are fetched first. Activity statistics are requested only when at least
              // one task came back and the SKIP_ACTIVITY_CHECKS option is off.
              tasks = retrieveTasksFromServer(taskId, retrieveTasksListener);
              
              // The stored activity information is read before the statistics request. It gives
              // the last refresh time and, per task, the stored base URL, merge time and changed
              // files.
              TasksActivityInformation allActivitiesFromOptions = OptionsUtils.getLastTasksActivityFromOptions();
              if (tasks != null && tasks.size() > 0 && !OptionsManager.getInstance().
                  getBooleanProperty(OptionTag.SKIP_ACTIVITY_CHECKS)) {
                // The statistics query counts changes since the last stored refresh time. For
                // example, a stored time of 5000 yields "...role=owner&countChangesFrom=5000",
                // while a missing or non-positive time leaves the parameter off and
                // lastRefreshTimeLong at 0.
                String activitiesUrl = "/api/review/activities/statistics?role=owner";
                String lastRefreshTime = null;
                long lastRefreshTimeLong = 0;
                if (allActivitiesFromOptions != null) {
                  lastRefreshTimeLong = allActivitiesFromOptions.getLastRefreshTime();
                  if (lastRefreshTimeLong > 0) {
                    lastRefreshTime = String.valueOf(lastRefreshTimeLong);
                  }
                }
                if (lastRefreshTime != null) {
                  activitiesUrl += "&countChangesFrom=" +  lastRefreshTime;
                }
                // A null reply skips the whole merge, so the stored activity information stays as
                // it was.
                String activitiesResult = serverRequestExecutor.getRequestResponse(
                    serverRequestExecutor.getServerRequestURL(activitiesUrl), 
                    ConnectionType.GET, null, null, OperationType.GET_TASKS);
                if (activitiesResult != null) {
                  TasksActivityInformation lastTasksInfoFromServer = new TasksActivityInformation();
                  JSONParser parser = new JSONParser();
                  JSONObject activitiesInfo = null;
                  // A parse failure, or a reply that is not a JSON object, becomes a GET_TASKS
                  // ServerOperationException, which the outer catch reports through requestFailed.
                  try {
                    activitiesInfo = (JSONObject)parser.parse(activitiesResult);
                  } catch(Exception e) {
                    throw new ServerOperationException(OperationType.GET_TASKS, e);
                  }

                  // The server's generation time becomes the refresh time of the new information,
                  // so the next getTasks counts changes from the moment these statistics were
                  // produced.
                  Long generationTime = (Long) activitiesInfo.get("generationTime");
                  lastTasksInfoFromServer.setLastRefreshTime(generationTime);

                  // Without a tasksActivities array nothing is merged and nothing is saved.
                  JSONArray activitiesArray = (JSONArray) activitiesInfo.get("tasksActivities");
                  if (activitiesArray != null) {
                    int size = activitiesArray.size();
                    // Indexes the bulk statistics by taskID; if a taskID occurs twice, the later
                    // entry wins.
                    Map<String, JSONObject> activitiesDetails = new HashMap<>(size);
                    for(int i = 0; i < size; i++) {
                      JSONObject activity = (JSONObject) activitiesArray.get(i);
                      String taskID = (String) activity.get("taskID");
                      activitiesDetails.put(taskID, activity);
                    }

                    // Builds a fresh activity record for each returned task and carries over only
                    // its stored local base URL. Tasks the server no longer returns get no record,
                    // so saving the new information drops them from the options.
                    for (int i = 0; i < tasks.size(); i++) {
                      RemoteTask task = tasks.get(i);
                      String taskID = task.getID();
                      String taskActivityId = TasksActivityUtil.getTaskActivityInfoId(taskID);
                      TasksActivityInformation.TaskActivityInfo infoFromOptions =
                          allActivitiesFromOptions == null ?  null : allActivitiesFromOptions.getTaskActivity(taskActivityId);
                      TasksActivityInformation.TaskActivityInfo newInfo =
                          new TasksActivityInformation.TaskActivityInfo(taskActivityId);
                      if(infoFromOptions != null) {
                        newInfo.setLocalBaseURL(infoFromOptions.getLocalBaseURL());
                      }
                        
                      // A task merged after the last refresh gets its own statistics, counted from
                      // its merge time. This is false when there is no stored record. If a record
                      // exists but lastRefreshTimeLong is 0, any positive merge time counts as
                      // later. For example, merge time 120 with refresh time 100 gives true.
                      boolean taskWasMergedAfterLastRefresh = infoFromOptions == null ? false : 
                        infoFromOptions.getLastMergedTime() > lastRefreshTimeLong;
                      JSONObject taskDetailsFromServer = null;
                      if (taskWasMergedAfterLastRefresh) {
                        // The per-task query uses the first element of its tasksActivities array.
                        // A missing or empty array, like a parse error, throws inside the try and
                        // becomes a ServerOperationException that ends the whole getTasks run with
                        // requestFailed.
                        String taskActivitiesUrl = "/api/review/activities/statistics?role=owner&task=" 
                            + taskID + "&countChangesFrom=" + infoFromOptions.getLastMergedTime();
                        String taskActivitiesResult = serverRequestExecutor.getRequestResponse(
                            serverRequestExecutor.getServerRequestURL(taskActivitiesUrl), 
                            ConnectionType.GET, null, null, OperationType.GET_TASKS);
                        if (taskActivitiesResult != null) {
                          try {
                            activitiesInfo = (JSONObject)parser.parse(taskActivitiesResult);
                            JSONArray taskActivitiesArray = (JSONArray) activitiesInfo.get("tasksActivities");
                            taskDetailsFromServer = (JSONObject) taskActivitiesArray.get(0);
                          } catch(Exception e) {
                            throw new ServerOperationException(OperationType.GET_TASKS, e);
                          }
                        }
                      } else {
                        // Otherwise the bulk entry is used, which may be absent when the server
                        // had no statistics for this task.
                        taskDetailsFromServer = activitiesDetails.get(taskID);
                      }
                      // Without statistics the task keeps its current flags and counts, and
                      // newInfo holds at most the carried-over base URL.
                      if (taskDetailsFromServer != null) {
                        // A missing hasChanges means false and a missing lastCommentsCount means
                        // 0; the long count is narrowed to int for the task.
                        Boolean hasChanges = (Boolean) taskDetailsFromServer.get("hasChanges");
                        task.setHasChanges(hasChanges == null ? false : hasChanges);

                        Long lastCommentsCount = (Long) taskDetailsFromServer.get("lastCommentsCount");
                        task.setNewMessagesCount((int) (lastCommentsCount == null ? 0 : lastCommentsCount));

                        // Stored changed-file IDs are reused only when no merge happened since the
                        // last refresh. After a merge, only the IDs the server counted from the
                        // merge time remain.
                        Set<String> lastChangedFilesFromOptions = null;
                        if (infoFromOptions != null && 
                            !taskWasMergedAfterLastRefresh) {
                          lastChangedFilesFromOptions = infoFromOptions.getModifiedFilesIds(); 
                        }
                        // The new-files count is the size of the union of server and stored IDs.
                        // Stored {f1, f2} with server [f2, f3] gives {f1, f2, f3} and a count of
                        // 3. After a merge, server [f3] alone gives a count of 1.
                        Set<String> lastChangedFiles = new HashSet<>();
                        JSONArray lastChangedFilesArray = (JSONArray) taskDetailsFromServer.get("lastChangedFiles");
                        if (lastChangedFilesArray != null) {
                          int count = lastChangedFilesArray.size();
                          for(int j = 0; j < count; j++) {
                            lastChangedFiles.add( (String) lastChangedFilesArray.get(j));
                          }
                        } 
                        if (lastChangedFilesFromOptions != null) {
                          lastChangedFiles.addAll(lastChangedFilesFromOptions);
                        }
                        newInfo.setModifiedFilesIds(lastChangedFiles);
                        task.setNewFilesChangedCount(lastChangedFiles.size());
                      }
                      // Records for which containsValidData returns false are removed rather than
                      // added, so they are not saved.
                      if (newInfo.containsValidData()) {
                        lastTasksInfoFromServer.addTaskActivity(taskActivityId, newInfo);
                      } else {
                        lastTasksInfoFromServer.removeTaskActivity(taskActivityId);
                      }
                    }
                    // Replaces the stored activity information as a whole with the one built in
                    // this run.
                    OptionsUtils.saveTasksInformationInOptions(lastTasksInfoFromServer); 
                  }
                }
              } 
            } catch (ServerRequestException e) {
              exceptionOccured = true;
              if (!Thread.currentThread().isInterrupted()) {
                retrieveTasksListener.requestFailed(e);
              }
            }
            // Results are delivered only after success without interruption; a cancelled run ends
            // with only requestEnded.
            if (!exceptionOccured
                && !Thread.currentThread().isInterrupted()) {
              retrieveTasksListener.tasksRetrieved(tasks);
            }
          } finally {
            // The future is cleared first, so a getTasks call made by the listener is accepted.
            lastRetrieveTasksFuture.set(null);
            // The first argument is true when cancel(true) interrupted the worker, and the second
            // tells whether a failure occurred.
            retrieveTasksListener.requestEnded(
                Thread.currentThread().isInterrupted(),
                exceptionOccured);
          }
        }
      }));
    }
  }

  /**
   * Gets the tasks from the server.
   * 
   * @param retrieveTasksListener Request listener.
   * 
   * @return Tasks list.
   */
  protected List<RemoteTask> retrieveTasksFromServer(
      String taskId,
      final RetrieveTasksRequestListener retrieveTasksListener) throws ServerRequestException, ServerOperationException {
    // With taskId null, the owner's full list is requested and parsed as a JSON array. Otherwise
    // one task is fetched, parsed as a single object and returned as a one-element list. A null
    // body returns null, not an empty list.
    List<RemoteTask> tasks = null;
    HttpURLConnection con;
    if(taskId == null) {
      con = serverRequestExecutor.openConnection(
          serverRequestExecutor.getServerRequestURL("/api/review/tasks?role=owner"),
          ConnectionType.GET, null, null, OperationType.GET_TASKS);
    } else {
      con = serverRequestExecutor.openConnection(
          serverRequestExecutor.getServerRequestURL("/api/review/tasks/" + taskId),
          ConnectionType.GET, null, null, OperationType.GET_TASKS);
    }
    // The optional refreshTime header is in seconds and is passed on in milliseconds, so "30"
    // becomes 30000. A missing header makes Integer.valueOf throw NumberFormatException, as does
    // any non-integer text, and the listener then keeps its own default.
    String refreshTime = con.getHeaderField("refreshTime");
    try {
      int refresh = Integer.valueOf(refreshTime);
      retrieveTasksListener.setRefreshTime(refresh * 1000);
    } catch (NumberFormatException e) {
      // Parse failed ... use the default.
    }

    String response = null;
    try {
      // Any read failure is wrapped as a GET_TASKS ServerOperationException, and the connection is
      // disconnected in every case before parsing starts.
      response = ServerRequestHandlerUtil.getResponseFromConnection(con);
    } catch (Exception e) {
      throw new ServerOperationException(OperationType.GET_TASKS, e);
    } finally {
      con.disconnect();
    }
    
    String tasksResponse = response;
    if(tasksResponse != null) {
      try { 
        if(taskId == null) {
          tasks = mapper.readValue(tasksResponse, 
              mapper.getTypeFactory().constructCollectionType(List.class, RemoteTask.class));
        } else {
          tasks = new ArrayList<RemoteTask>();
          RemoteTask remoteTask = mapper.readValue(tasksResponse, 
              mapper.getTypeFactory().constructType(RemoteTask.class));
          tasks.add(remoteTask);
        }
      } catch (Exception e) {
        throw new ServerOperationException(OperationType.GET_TASKS, e);
      }
    }
    return tasks;
  }

  @Override
  /**
   * Stops the last sumbmitted "Get tasks" request.
   */
  public void cancelGetTasks() {
    // Interrupts the running request through cancel(true). The reference is not cleared, but a
    // cancelled Future lets the next getTasks submit again. The worker sees the interrupt flag and
    // suppresses its result and failure callbacks.
    Future<?> lastRetrieveTasks = lastRetrieveTasksFuture.get();
    if(lastRetrieveTasks != null && !lastRetrieveTasks.isCancelled()) {
      lastRetrieveTasks.cancel(true);
    }
  }

  @Override
  /**
   * Stops the last sumbmitted "Get projects" request.
   */
  public void cancelGetProjects() {
    // Works like cancelGetTasks for the projects request: cancel(true) interrupts the worker, and
    // the cancelled Future lets getProjects submit again.
    if(lastRetrieveProjectsFuture.get() != null && !lastRetrieveProjectsFuture.get().isCancelled()) {
      lastRetrieveProjectsFuture.get().cancel(true);
    }
  }
  
  @Override
  /**
   * Stops the last sumbmitted "Get project files" request.
   */
  public void cancelGetProjectFiles() {
    // Works the same way for the project-files request and its executor.
    if(lastRetrieveProjectFilesFuture.get() != null && !lastRetrieveProjectFilesFuture.get().isCancelled()) {
      lastRetrieveProjectFilesFuture.get().cancel(true);
    }
  }

  
  /**
   * Returns the raw body of the authentication-token endpoint, with no operation type passed to
   * the executor.
   */
  public String getAuthenticationToken() throws UnsupportedCharsetException, ServerRequestException {
    return serverRequestExecutor.getRequestResponse(
        serverRequestExecutor.getServerRequestURL("/api/notifications/authenticationToken"), 
        ConnectionType.GET, null, null, null);
  }
  
  public String getAuthorizationToken(String... topics) throws Exception {
    // At least one topic is required; null or an empty array throws IllegalArgumentException
    // before any request is made.
    if (null == topics || topics.length == 0) {
      // Required topics are mandatory
      throw new IllegalArgumentException("The required topic(s) shoudn't be null!");
    }
    StringBuilder sb = new StringBuilder("/api/notifications/authorizationToken");
    // Each topic becomes a repeated topic parameter and is appended without URL encoding. Topics
    // "a" and "b" give "/api/notifications/authorizationToken?topic=a&topic=b".
    for (int i = 0; i < topics.length; i++) {
      sb.append(i == 0? "?" : "&").append("topic=").append(topics[i]);
    }
    return serverRequestExecutor.getRequestResponse(
        serverRequestExecutor.getServerRequestURL(sb.toString()), 
        ConnectionType.GET, null, null, null);
  }

  @Override
  public String getFeaturesConfigFile() throws Exception {
    // Fetches "/config.json" from the server root and returns its body unparsed.
    return serverRequestExecutor.getRequestResponse(
        serverRequestExecutor.getServerRequestURL("/config.json"), 
        ConnectionType.GET, null, null, null);
  }
  
  private static JSONObject parseJSON(String response) throws ParseException {
    // Casts the parsed value to JSONObject, so a top-level array or scalar throws
    // ClassCastException; its only caller, in uploadTask, swallows every exception from here.
    JSONParser parser = new JSONParser();
    return (JSONObject)parser.parse(response);
  }
  
  @Override
  public void uploadTask(
      final File packageZipFile, 
      final TaskDetails uploadData, 
      final UploadTaskRequestListener uploadTaskRequestListener,
      URL taskLocalBaseURL) {
    // A new upload is submitted only when no earlier upload is pending. Unlike the other
    // operations, a turned-away call notifies the listener of nothing.
    Future<?> lastUploadTasks = lastUploadTasksFuture.get();
    if(lastUploadTasks == null || lastUploadTasks.isCancelled() || lastUploadTasks.isDone()) {
      lastUploadTasksFuture.set(uploadTasksExecutor.submit(
          new Runnable() {
            @Override
            public void run() {
              // Called on the worker thread, before the multipart body is built from the zip file.
              uploadTaskRequestListener.beforeRequestStarted();
              
              RemoteTask uploadedTask = null;
              boolean exceptionEncountered = false;
              try {
                try {
                  HttpEntity entity = buildUploadHttpEntity(packageZipFile, uploadData);
                  // The zip and the JSON details go out in one multipart POST to the upload
                  // endpoint, and a non-null reply is read as the created RemoteTask.
                  String result = serverRequestExecutor.getRequestResponse(
                      serverRequestExecutor.getServerRequestURL("/api/review/tasks/upload"), 
                      ConnectionType.POST, entity, Integer.MAX_VALUE, 
                      OperationType.UPLOAD_TASK);
                  if (result != null) {
                    uploadedTask = mapper.readValue(result, RemoteTask.class);
                  }
                } catch(ServerRequestException e) {
                  // For a ServerOperationException caused by an IOException with HTTP 400, the
                  // reason text is parsed as JSON. If its "reason" field is
                  // "incomplete_archive_content", a hint formatted from the
                  // "increase_memory_suggestion" message and the plugin name is attached as
                  // exception details before the failure is reported.
                  if (e instanceof ServerOperationException) {
                    ServerOperationException se = (ServerOperationException) e;
                    String details = null;
                    Exception originalEx = ((ServerOperationException) e).getOriginalException();
                    if (originalEx instanceof IOException) {
                      IOException e1 = (IOException) originalEx;
                      if (ExceptionInfoUtil.getReasonCode(e1) == HttpURLConnection.HTTP_BAD_REQUEST) {
                        String reason = ExceptionInfoUtil.getReason(e1);
                        if (reason != null) {
                          // A reason that cannot be parsed is ignored, so the original failure is
                          // still reported, only without the hint.
                          try {
                            JSONObject reasonInfo = parseJSON(reason);
                            if (reasonInfo != null 
                                && "incomplete_archive_content".equals(reasonInfo.get("reason"))) {
                              details = 
                                  MessageFormat.format(
                                      MessagesProvider.getInstance().getMessage("increase_memory_suggestion"),
                                      ReviewContributeTasksPlugin.getInstance().getDescriptor().getName());
                            }
                          } catch (Exception ex) {
                          }
                        }
                      }
                    }
                    if (details != null) {
                      se.setExceptionDetails(details);
                    }
                  }
                  exceptionEncountered = true;
                  uploadTaskRequestListener.requestFailed(e);
                } catch (Exception e) {
                  // Other exceptions, such as a reply that does not map to RemoteTask or a failure
                  // serializing the details, are wrapped as UPLOAD_TASK failures. IOExceptions are
                  // logged at debug level and all others at error level. Unlike the read
                  // operations, upload failures reach the listener even when the thread was
                  // interrupted.
                  exceptionEncountered = true;
                  uploadTaskRequestListener.requestFailed(new ServerOperationException(OperationType.UPLOAD_TASK, e));
                  
                  if (e instanceof IOException) {
                    log.debug(e.getMessage(), e);
                  } else {
                    log.error(e.getMessage(), e);
                  }
                }
                
                // On success without interruption, the local base URL is stored in the options
                // before tasksUploaded is called. If the upload was cancelled but the server still
                // created a task with an ID, that task is deleted again through deleteTask with no
                // listener.
                if(!Thread.currentThread().isInterrupted() && !exceptionEncountered) {
                  // Store base URL after upload is done.
                  TasksActivityUtil.storeTaskLocalBaseUrlInOptions(taskLocalBaseURL, uploadedTask);
                  uploadTaskRequestListener.tasksUploaded(uploadedTask);
                } else if(Thread.currentThread().isInterrupted() && uploadedTask != null && uploadedTask.getID() != null) {
                  // Clean-up the uploaded task if we're no longer interested in it.
                  deleteTask(uploadedTask.getID(), null);
                }
              } finally {
                // Always called, with the interrupt flag and whether any exception was reported.
                uploadTaskRequestListener.requestEnded(Thread.currentThread().isInterrupted(), exceptionEncountered);
              }
            }
          }));
    }
  }

  /**
   * Builds the upload payload.
   * 
   * @param packageZipFile The task package.
   * @param uploadData Metadata for the task creation.
   * 
   * @return the upload payload.
   * 
   * @throws JsonProcessingException If the provided metadata is malformed.
   */
  @VisibleForTesting
  HttpEntity buildUploadHttpEntity(File packageZipFile, TaskDetails uploadData) throws JsonProcessingException {
    // Builds two parts. "details" holds uploadData serialized to JSON, and "task" carries the zip
    // file under its own file name. A serialization error propagates as JsonProcessingException,
    // which uploadTask reports as an UPLOAD_TASK failure.
    String zipFileName = packageZipFile.getName();
    MultipartEntityBuilder builder = MultipartEntityBuilder.create();
    builder.addTextBody("details", mapper.writeValueAsString(uploadData), ContentType.APPLICATION_JSON);
    builder.addBinaryBody("task", packageZipFile, ContentType.create("application/zip"), zipFileName);
    return builder.build();
  }
  
  @Override
  public void cancelUploadTask() {
    // Unlike the other cancel methods, this one also clears the reference, so a new upload can
    // start at once while the interrupted one is still finishing. That interrupted run then
    // deletes any task the server had already created.
    Future<?> lastUploadTasks = lastUploadTasksFuture.get();
    if(lastUploadTasks != null && !lastUploadTasks.isCancelled()) {
      lastUploadTasks.cancel(true);
      lastUploadTasksFuture.set(null);
    }
  }
  
  @Override
  public void getChanges(
      final String taskID, 
      final MergeTaskRequestListener mergeTaskRequestListener) {
    // Delegates wholly to the injected GetChangesOperationHandler; no executor or Future of this
    // class is involved.
    getGetChangesOperationsHandler().getChanges(taskID, mergeTaskRequestListener);
  }

  @Override
  public void cancelMergeChanges() {
    // Cancellation is likewise left to that handler.
    getGetChangesOperationsHandler().cancel();
  }
  
  @Override
  public String getOpenInEditorURL(String filePath, String projectID, String branchName)
      throws ServerOperationException {
    // Builds the absolute URL of the file-content endpoint from getOpenFileURL. A failure to
    // resolve the server URL is rewrapped as a GET_PROJECT_FILES ServerOperationException.
    try {
      return serverRequestExecutor.getServerRequestURL(getOpenFileURL(filePath, projectID, branchName));
    } catch (ServerRequestException e) {
      throw new ServerOperationException(OperationType.GET_PROJECT_FILES, e);
    }
  }
  
  @Override
  public String getOpenInBrowserURL(String filePath, String projectID, String branchName)
      throws ServerOperationException {
    // Same wrapping for the browser workspace URL of one file, built by getOpenFileInBrowserURL.
    try {
      return serverRequestExecutor.getServerRequestURL(getOpenFileInBrowserURL(filePath, projectID, branchName));
    } catch (ServerRequestException e) {
      throw new ServerOperationException(OperationType.GET_PROJECT_FILES, e);
    }
  }
  
  @Override
  public String getOpenProjectInBrowserURL(String projectID, String branchName) 
      throws ServerOperationException {
    // Same wrapping for the browser URL of a project's publications page.
    try {
      return serverRequestExecutor.getServerRequestURL(getOpenProjectURL(projectID, branchName));
    } catch (ServerRequestException e) {
      throw new ServerOperationException(OperationType.GET_PROJECT_FILES, e);
    }
  }
  
  @Override
  public String showChangesForProjectInBrowserURL(
      String projectID, String branchName) throws ServerOperationException {
    // Same wrapping for the browser URL of a project's changes page.
    try {
      return serverRequestExecutor.getServerRequestURL(getShowChangesInProjectURL(projectID, branchName));
    } catch (ServerRequestException e) {
      throw new ServerOperationException(OperationType.GET_PROJECT_FILES, e);
    }
  }

  @Override
  public void openInBrowser(String taskID) throws ServerOperationException {
    // Opens the absolute task page from getTaskLink; if resolving the URL fails, the exception
    // propagates before the browser is asked.
    browserOpener.openWebpage(getTaskLink(taskID));
  }
  
  @Override
  public void openActivityInBrowser(String taskID) throws ServerOperationException {
    // The activity page is the task page plus "/activity", so task "42" opens
    // ".../tasks/42/activity".
    browserOpener.openWebpage(getTaskLink(taskID) + "/activity");
  }
  
  @Override
  public String getTaskLink(String taskID) throws ServerOperationException {
    // Returns an absolute page URL with the task ID appended as given, without encoding.
    return serverRequestExecutor.getServerRequestURL("/tasks/" + taskID);
  }
  
  @Override
  public String getUserProfileURL() throws ServerOperationException {
    // Returns the absolute URL of the user's profile page.
    return serverRequestExecutor.getServerRequestURL("/profile");
  }
  
  @Override
  public void pingNotificationsClient() throws Exception {
    // Sends a POST with no entity and discards the reply; only the absence of an exception signals
    // success to the caller.
    serverRequestExecutor.getRequestResponse(
        serverRequestExecutor.getServerRequestURL("/api/notifications/ping"), 
        ConnectionType.POST, null, null, OperationType.CONNECT);
  }

  @Override
  public String getMe() throws Exception {
    // Returns the raw JSON for the signed-in user, without parsing it.
    return serverRequestExecutor.getRequestResponse(
        serverRequestExecutor.getServerRequestURL("/api/me"), 
        ConnectionType.GET, null, null, OperationType.CONNECT);
  }

  /**
   * @return The get changes operation handler.
   */
  public GetChangesOperationHandler getGetChangesOperationsHandler() {
    return getChangesOperationsHandler;
  }

  /**
   * @return URL of the server used in the current connection.
   */
  @Override
  public Optional<String> getConnectionServerUrl() {
    // The Optional comes straight from the authentication manager and is empty when it reports no
    // server in use.
    return serverAuthenticationManager.getServerUrlInUse();
  }

  @Override
  public Optional<String> getUserId() {
    // Empty when the authentication manager reports no user; otherwise it holds that user's ID.
    return serverAuthenticationManager.getUser().map(User::getUserId);
  }

  @Override
  public void openReview(String taskID) {
    // Runs on the caller's thread: it opens a POST with an empty body to the reopen endpoint and
    // never reads the response. Failures are only logged, so the caller cannot tell whether the
    // review was reopened.
    HttpURLConnection con = null; 
    try {
      con = serverRequestExecutor.openConnection(
                serverRequestExecutor.getServerRequestURL("/api/review/tasks/" + taskID + "/reopenReview"),
                ConnectionType.POST,
                new StringEntity(""),
                null,
                null);
    } catch (Exception e) {
      log.error(e.getMessage(), e);
    } finally {
      if (con != null) {
        con.disconnect();
      }
    }
  }
  
  @Override
  public void closeReview(String taskID) {
    // Same synchronous pattern for the close-review endpoint: the response is not read and errors
    // are only logged.
    HttpURLConnection con = null; 
    try {
      con = serverRequestExecutor.openConnection(
                serverRequestExecutor.getServerRequestURL("/api/review/tasks/" + taskID + "/closeReview"),
                ConnectionType.POST,
                new StringEntity(""),
                null,
                null);
    } catch (Exception e) {
      log.error(e.getMessage(), e);
    } finally {
      if (con != null) {
        con.disconnect();
      }
    }
  }

  @Override
  public void markAsIntegrated(String taskID) {
    // Same synchronous pattern for marking a legacy task as integrated; the caller gets no signal
    // on failure.
    HttpURLConnection con = null; 
    try {
      con = serverRequestExecutor.openConnection(
          serverRequestExecutor.getServerRequestURL(
              "/api/review/tasks/" + taskID + "/markLegacyTaskAsIntegrated"),
                ConnectionType.POST,
                new StringEntity(""),
                null,
                null);
    } catch (Exception e) {
      log.error(e.getMessage(), e);
    } finally {
      if (con != null) {
        con.disconnect();
      }
    }
  }
  
  /**
   * Gets the projects from the server.
   * 
   * @param retrieveProjectsRequestListener Request listener.
   * 
   * @return Projects list.
   */
  protected List<ProjectInfo> retrieveProjectsFromServer(
      final RetrieveProjectsRequestListener retrieveProjectsRequestListener) throws ServerRequestException, ServerOperationException {
    // Same steps as retrieveTasksFromServer: GET the project list, pass on the refreshTime header
    // in milliseconds, read the body, disconnect, then parse a JSON array into ProjectInfo
    // objects.
    List<ProjectInfo> projects = null;
    HttpURLConnection con = serverRequestExecutor.openConnection(
          serverRequestExecutor.getServerRequestURL("/api/oxygen/projects"),
          ConnectionType.GET, null, null, OperationType.GET_PROJECTS);
    // A header value of "15" gives 15000 ms; missing or non-numeric values keep the listener's
    // default.
    String refreshTime = con.getHeaderField("refreshTime");
    try {
      int refresh = Integer.valueOf(refreshTime);
      retrieveProjectsRequestListener.setRefreshTime(refresh * 1000);
    } catch (NumberFormatException e) {
      // Parse failed ... use the default.
    }

    String response = null;
    try {
      // Read failures become GET_PROJECTS ServerOperationExceptions, and the connection is closed
      // before parsing.
      response = ServerRequestHandlerUtil.getResponseFromConnection(con);
    } catch (Exception e) {
      throw new ServerOperationException(OperationType.GET_PROJECTS, e);
    } finally {
      con.disconnect();
    }
    
    String projectsResponse = response.toString();
    if(projectsResponse != null) {
      try { 
        projects = mapper.readValue(projectsResponse, 
            mapper.getTypeFactory().constructCollectionType(List.class, ProjectInfo.class));
      } catch (Exception e) {
        throw new ServerOperationException(OperationType.GET_PROJECTS, e);
      }
    }
    return projects;
  }

  /**
   * Gets the projects files from the server.
   * 
   * @param projectId The project for which the files are retrieved.
   * @param branch The branch.
   * @param retrieveProjectFilesRequestListener Request listener.
   * 
   * @return Project files list.
   */
  protected List<ProjectFileInfo> retrieveProjectFilesFromServer(
      String projectId,
      String branch,
      final RetrieveProjectFilesRequestListener retrieveProjectFilesRequestListener) 
          throws ServerRequestException, ServerOperationException {
    List<ProjectFileInfo> projectFiles = null;
    // GET of the workspace file listing for one project and optional branch, built by
    // getProjectFilesURL; the reply is parsed as a JSON array of ProjectFileInfo.
    HttpURLConnection con = serverRequestExecutor.openConnection(
        serverRequestExecutor.getServerRequestURL(getProjectFilesURL(projectId, branch)),
          ConnectionType.GET, null, null, OperationType.GET_PROJECT_FILES);
    // Same refresh-time handling: seconds in the header, milliseconds to the listener, default
    // kept on a parse failure.
    String refreshTime = con.getHeaderField("refreshTime");
    try {
      int refresh = Integer.valueOf(refreshTime);
      retrieveProjectFilesRequestListener.setRefreshTime(refresh * 1000);
    } catch (NumberFormatException e) {
      // Parse failed ... use the default.
    }

    String response = null;
    try {
      response = ServerRequestHandlerUtil.getResponseFromConnection(con);
    } catch (Exception e) {
      throw new ServerOperationException(OperationType.GET_PROJECT_FILES, e);
    } finally {
      con.disconnect();
    }
    
    String projectFilesResponse = response.toString();
    if(projectFilesResponse != null) {
      try { 
        projectFiles = mapper.readValue(projectFilesResponse, 
            mapper.getTypeFactory().constructCollectionType(List.class, ProjectFileInfo.class));
      } catch (Exception e) {
        throw new ServerOperationException(OperationType.GET_PROJECT_FILES, e);
      }
    }
    return projectFiles;
  }
  
  /**
   * Gets the project branches from the server.
   * 
   * @param projectId The project for which the branches are retrieved.
   * @param retrieveProjectBranchesRequestListener Request listener.
   * 
   * @return The project branches.
   */
  protected ProjectBranchesInfo retrieveProjectBranchesFromServer(
      String projectId,
      final RetrieveProjectBranchesRequestListener retrieveProjectBranchesRequestListener) 
          throws ServerRequestException, ServerOperationException {
    ProjectBranchesInfo projectBranches = null;
    // GET of the branch listing. The project ID is put into the path without encoding.
    HttpURLConnection con = serverRequestExecutor.openConnection(
          serverRequestExecutor.getServerRequestURL("/api/oxygen/projects/" + projectId + "/branches"),
          ConnectionType.GET, null, null, OperationType.GET_PROJECT_BRANCHES);
    String refreshTime = con.getHeaderField("refreshTime");
    try {
      int refresh = Integer.valueOf(refreshTime);
      retrieveProjectBranchesRequestListener.setRefreshTime(refresh * 1000);
    } catch (NumberFormatException e) {
      // Parse failed ... use the default.
    }

    String response = null;
    try {
      response = ServerRequestHandlerUtil.getResponseFromConnection(con);
    } catch (Exception e) {
      throw new ServerOperationException(OperationType.GET_PROJECT_BRANCHES, e);
    } finally {
      con.disconnect();
    }
    
    String projectBranchesResponse = response.toString();
    if(projectBranchesResponse != null) {
      try { 
        // The reply is a single JSON object mapped to ProjectBranchesInfo, not a list.
        projectBranches = mapper.readValue(projectBranchesResponse, 
            mapper.getTypeFactory().constructSimpleType(ProjectBranchesInfo.class, null));
      } catch (Exception e) {
        throw new ServerOperationException(OperationType.GET_PROJECT_BRANCHES, e);
      }
    }
    return projectBranches;
  }
  
  @Override
  public void getProjects(
      final RetrieveProjectsRequestListener retrieveProjectsRequestListener) {
   
    // Same one-at-a-time rule as getTasks: while the last projects request is pending, the new
    // call ends at once with requestEnded(true, false).
    Future<?> lastRetrieveProjects = lastRetrieveProjectsFuture.get();
    if(lastRetrieveProjects != null && !lastRetrieveProjects.isCancelled() && !lastRetrieveProjects.isDone()) {
      retrieveProjectsRequestListener.requestEnded(true, false);
    } else {
      lastRetrieveProjectsFuture.set(retrieveProjectsExecutor.submit(new Runnable() {
  
        @Override
        public void run() {
          List<ProjectInfo> projects = null;
          boolean exceptionOccured = false;
          try {
            // Notify the task that we are about to perform the request.
            retrieveProjectsRequestListener.beforeRequestStarted();
            
            try {
              // Failures, including wrapped parse errors, arrive as ServerRequestException and
              // reach the listener only if the worker was not interrupted.
              projects = retrieveProjectsFromServer(retrieveProjectsRequestListener);
            } catch (ServerRequestException e) {
              exceptionOccured = true;
              if(!Thread.currentThread().isInterrupted()) {
                retrieveProjectsRequestListener.requestFailed(e);
              }
            }
            if(!exceptionOccured 
                && !Thread.currentThread().isInterrupted()) {
              retrieveProjectsRequestListener.projectsRetrieved(projects);
            }
          } finally {
            // Here requestEnded runs before the reference is cleared, so a getProjects call made
            // from inside requestEnded still sees the running Future and is turned away. The same
            // order holds for the other workspace operations below.
            retrieveProjectsRequestListener.requestEnded(Thread.currentThread().isInterrupted(), exceptionOccured);
            lastRetrieveProjectsFuture.set(null);
          }
        }
      }));
    }
  }
  

  @Override
  public void newFolder(
      String currentProjectId,
      String currentBranchName,
      String selectionPath,
      String folderName,
      final NewFolderRequestListener newFolderRequestListener) {
   
    // A pending folder creation makes a new call end at once with requestEnded(true, false).
    Future<?> lastNewFolder = newFolderFuture.get();
    if(lastNewFolder != null && !lastNewFolder.isCancelled() && !lastNewFolder.isDone()) {
      newFolderRequestListener.requestEnded(true, false);
    } else {
      newFolderFuture.set(newFolderExecutor.submit(new Runnable() {
  
        @Override
        public void run() {
          NewFolderInfo newFolder = null;
          boolean exceptionOccured = false;
          try {
            // Notify the task that we are about to perform the request.
            newFolderRequestListener.beforeRequestStarted();
            
            try {
              // newFolderOnServer builds the target path, POSTs it and parses the reply.
              newFolder = newFolderOnServer(currentProjectId, currentBranchName, selectionPath, folderName, newFolderRequestListener);
            } catch (ServerRequestException e) {
              exceptionOccured = true;
              if(!Thread.currentThread().isInterrupted()) {
                newFolderRequestListener.requestFailed(e);
              }
            }
            if(!exceptionOccured 
                && !Thread.currentThread().isInterrupted()) {
              // The listener receives only the path field of the server's reply, not the whole
              // NewFolderInfo.
              newFolderRequestListener.newFolderCreated(newFolder.getPath());
            }
          } finally {
            newFolderRequestListener.requestEnded(Thread.currentThread().isInterrupted(), exceptionOccured);
            newFolderFuture.set(null);
          }
        }
      }));
    }
  }

  /**
   * Adds a new folder on the server.
   * 
   * @param currentProjectId The current project id.
   * @param currentBranchName The current branch name.
   * @param selectionPath The current selection path.
   * @param folderName The folder name.
   * @param newFolderRequestListener The request listener.
   * @return The created folder information.
   * @throws ServerRequestException
   * @throws ServerOperationException
   */
  protected NewFolderInfo newFolderOnServer(
      String currentProjectId,
      String currentBranchName,
      String selectionPath,
      String folderName,
      final NewFolderRequestListener newFolderRequestListener) 
          throws ServerRequestException, ServerOperationException {
    NewFolderInfo newFolder = null;
    // Joins with "/": selection "docs" and name "img" give "docs/img", and a null selection gives
    // just "img". The path is sent as raw UTF-8 bytes labelled application/json, not as a quoted
    // JSON string.
    String newPath = selectionPath != null ? (selectionPath + "/" + folderName) : folderName;
    ByteArrayEntity entity = new ByteArrayEntity(newPath.getBytes(StandardCharsets.UTF_8), ContentType.APPLICATION_JSON);
    // The URL comes from buildNewFolderURL, which URL-encodes only the branch.
    HttpURLConnection con = serverRequestExecutor.openConnection(
        serverRequestExecutor.getServerRequestURL(buildNewFolderURL(currentProjectId, currentBranchName)),
          ConnectionType.POST, entity, null, OperationType.NEW_FOLDER);
    String refreshTime = con.getHeaderField("refreshTime");
    try {
      int refresh = Integer.valueOf(refreshTime);
      newFolderRequestListener.setRefreshTime(refresh * 1000);
    } catch (NumberFormatException e) {
      // Parse failed ... use the default.
    }

    String response = null;
    try {
      response = ServerRequestHandlerUtil.getResponseFromConnection(con);
    } catch (Exception e) {
      throw new ServerOperationException(OperationType.NEW_FOLDER, e);
    } finally {
      con.disconnect();
    }
    
    String newFolderResponse = response.toString();
    if(newFolderResponse != null) {
      try {
        // The reply is a single object mapped to NewFolderInfo; mapping errors become NEW_FOLDER
        // ServerOperationExceptions.
        newFolder = mapper.readValue(newFolderResponse, 
            mapper.getTypeFactory().constructSimpleType(NewFolderInfo.class, null));
      } catch (Exception e) {
        throw new ServerOperationException(OperationType.NEW_FOLDER, e);
      }
    }
    return newFolder;
  }
  
  @Override
  public void getProjectBranches(String projectId, final RetrieveProjectBranchesRequestListener retrieveProjectsBranchesRequestListener) {
    // Branch listing follows the same pattern with its own executor, so it can run alongside a
    // files or projects request.
    Future<?> lastRetrieveProjectBranches = lastRetrieveProjectBranchesFuture.get();
    if(lastRetrieveProjectBranches != null && !lastRetrieveProjectBranches.isCancelled() && !lastRetrieveProjectBranches.isDone()) {
      retrieveProjectsBranchesRequestListener.requestEnded(true, false);
    } else {
      lastRetrieveProjectBranchesFuture.set(retrieveProjectBranchesExecutor.submit(new Runnable() {
  
        @Override
        public void run() {
          ProjectBranchesInfo projectBranches = null;
          boolean exceptionOccured = false;
          try {
            // Notify the task that we are about to perform the request.
            retrieveProjectsBranchesRequestListener.beforeRequestStarted();
            
            try {
              // Delegates to retrieveProjectBranchesFromServer, which may also update the
              // listener's refresh time.
              projectBranches = retrieveProjectBranchesFromServer(projectId, retrieveProjectsBranchesRequestListener);
            } catch (ServerRequestException e) {
              exceptionOccured = true;
              if(!Thread.currentThread().isInterrupted()) {
                retrieveProjectsBranchesRequestListener.requestFailed(e);
              }
            }
            if(!exceptionOccured 
                && !Thread.currentThread().isInterrupted()) {
              retrieveProjectsBranchesRequestListener.projectBranchesRetrieved(projectBranches);
            }
          } finally {
            retrieveProjectsBranchesRequestListener.requestEnded(Thread.currentThread().isInterrupted(), exceptionOccured);
            lastRetrieveProjectBranchesFuture.set(null);
          }
        }
      }));
    }
  }
  
  @Override
  public void getProjectFiles(String projectId, String branch, 
      final RetrieveProjectFilesRequestListener retrieveProjectFilesRequestListener) {
    // File listing follows the same pattern; its Future is the one cancelGetProjectFiles
    // interrupts.
    Future<?> lastRetrieveProjectFiles = lastRetrieveProjectFilesFuture.get();
    if(lastRetrieveProjectFiles != null && !lastRetrieveProjectFiles.isCancelled() && !lastRetrieveProjectFiles.isDone()) {
      retrieveProjectFilesRequestListener.requestEnded(true, false);
    } else {
      lastRetrieveProjectFilesFuture.set(retrieveProjectFilesExecutor.submit(new Runnable() {
  
        @Override
        public void run() {
          List<ProjectFileInfo> projectFiles = null;
          boolean exceptionOccured = false;
          try {
            // Notify the task that we are about to perform the request.
            retrieveProjectFilesRequestListener.beforeRequestStarted();
            
            try {
              // A blank or null branch makes getProjectFilesURL omit the branch query.
              projectFiles = retrieveProjectFilesFromServer(projectId, branch, retrieveProjectFilesRequestListener);
            } catch (ServerRequestException e) {
              exceptionOccured = true;
              if(!Thread.currentThread().isInterrupted()) {
                retrieveProjectFilesRequestListener.requestFailed(e);
              }
            }
            if(!exceptionOccured 
                && !Thread.currentThread().isInterrupted()) {
              retrieveProjectFilesRequestListener.projectFilesRetrieved(projectFiles);
            }
          } finally {
            retrieveProjectFilesRequestListener.requestEnded(Thread.currentThread().isInterrupted(), exceptionOccured);
            lastRetrieveProjectFilesFuture.set(null);
          }
        }
      }));
    }
  }
  
  @Override
  public void getIncommingCommitStatus(String projectId, String branch, boolean acceptStale,
      final IncommingCommitStatusRequestListener comitStatusRequestListener) {
   
    // Incoming commit status has its own executor and Future, separate from the outgoing status.
    Future<?> lastCommitStatus = lastIncommingCommitStatusFuture.get();
    if(lastCommitStatus != null && !lastCommitStatus.isCancelled() && !lastCommitStatus.isDone()) {
      comitStatusRequestListener.requestEnded(true, false);
    } else {
      lastIncommingCommitStatusFuture.set(incommingCommitStatusExecutor.submit(new Runnable() {
  
        @Override
        public void run() {
          IncommingCommitStatusResponse statusResponse = null;
          boolean exceptionOccured = false;
          try {
            // Notify the task that we are about to perform the request.
            comitStatusRequestListener.beforeRequestStarted();
            
            try {
              // acceptStale is passed into the query string by getIncommingCommitStatusURL.
              statusResponse = retrieveIncommingCommitStatusFromServer(projectId, branch, acceptStale, comitStatusRequestListener);
            } catch (ServerRequestException e) {
              exceptionOccured = true;
              if(!Thread.currentThread().isInterrupted()) {
                comitStatusRequestListener.requestFailed(e);
              }
            }
            if(!exceptionOccured 
                && !Thread.currentThread().isInterrupted()) {
              comitStatusRequestListener.statusRetrieved(statusResponse);
            }
          } finally {
            comitStatusRequestListener.requestEnded(Thread.currentThread().isInterrupted(), exceptionOccured);
            lastIncommingCommitStatusFuture.set(null);
          }
        }
      }));
    }
  }

  /**
   * Gets the incoming commit status information from server.
   * 
   * @param projectId The current project id.
   * @param branch The current branch.
   * @param acceptStale Should old status information be accepted.
   * @param comitStatusRequestListener Request listener.
   * 
   * @return The response received from the server.
   * 
   * @throws ServerRequestException
   * @throws ServerOperationException
   */
  protected IncommingCommitStatusResponse retrieveIncommingCommitStatusFromServer(
      String projectId, String branch, boolean acceptStale,
      final IncommingCommitStatusRequestListener comitStatusRequestListener)
          throws ServerRequestException, ServerOperationException {
    // GET of the incoming-commits overview with the accept-stale flag; the reply maps to
    // IncommingCommitStatusResponse, and a null body returns null, which statusRetrieved then
    // receives.
    IncommingCommitStatusResponse statusResponse = null;
    HttpURLConnection con =
        serverRequestExecutor.openConnection(serverRequestExecutor.getServerRequestURL(getIncommingCommitStatusURL(projectId, branch, acceptStale)), 
            ConnectionType.GET, null, null, OperationType.GET_COMMIT_STATUS);
    // The header is read before the body, so the listener's refresh time is updated even when
    // reading or parsing fails afterwards.
    String refreshTime = con.getHeaderField("refreshTime");
    try {
      int refresh = Integer.valueOf(refreshTime);
      comitStatusRequestListener.setRefreshTime(refresh * 1000);
    } catch (NumberFormatException e) {
      // Parse failed ... use the default.
    }
    final String response;
    try {
      response = ServerRequestHandlerUtil.getResponseFromConnection(con);
    } catch (Exception e) {
      throw new ServerOperationException(OperationType.GET_COMMIT_STATUS, e);
    } finally {
      con.disconnect();
    }
    if (response != null) {
      try {
        statusResponse = mapper.readValue(response, IncommingCommitStatusResponse.class);
      } catch (Exception e) {
        throw new ServerOperationException(OperationType.GET_COMMIT_STATUS, e);
      }
    }
    return statusResponse;
  }

  @Override
  public void getOutgoingCommitStatus(String projectId, String branch,
      final OutgoingCommitStatusRequestListener comitStatusRequestListener) {
   
    // Outgoing commit status follows the same pattern on its own executor.
    Future<?> lastCommitStatus = lastOutgoingCommitStatusFuture.get();
    if(lastCommitStatus != null && !lastCommitStatus.isCancelled() && !lastCommitStatus.isDone()) {
      comitStatusRequestListener.requestEnded(true, false);
    } else {
      lastOutgoingCommitStatusFuture.set(outgoingCommitStatusExecutor.submit(new Runnable() {
  
        @Override
        public void run() {
          OutgoingCommitStatusResponse statusResponse = null;
          boolean exceptionOccured = false;
          try {
            // Notify the task that we are about to perform the request.
            comitStatusRequestListener.beforeRequestStarted();
            
            try {
              // No stale flag here; only the project and branch reach getOutgoingCommitStatusURL.
              statusResponse = retrieveOutgoingCommitStatusFromServer(projectId, branch, comitStatusRequestListener);
            } catch (ServerRequestException e) {
              exceptionOccured = true;
              if(!Thread.currentThread().isInterrupted()) {
                comitStatusRequestListener.requestFailed(e);
              }
            }
            if(!exceptionOccured 
                && !Thread.currentThread().isInterrupted()) {
              comitStatusRequestListener.statusRetrieved(statusResponse);
            }
          } finally {
            comitStatusRequestListener.requestEnded(Thread.currentThread().isInterrupted(), exceptionOccured);
            lastOutgoingCommitStatusFuture.set(null);
          }
        }
      }));
    }
  }

  /**
   * Gets the outgoing commit status information from server.
   * 
   * @param projectId The current project id.
   * @param branch The current branch.
   * @param comitStatusRequestListener Request listener.
   * 
   * @return The response received from the server.
   * 
   * @throws ServerRequestException
   * @throws ServerOperationException
   */
  protected OutgoingCommitStatusResponse retrieveOutgoingCommitStatusFromServer(
      String projectId, String branch,
      final OutgoingCommitStatusRequestListener comitStatusRequestListener)
          throws ServerRequestException, ServerOperationException {
    OutgoingCommitStatusResponse statusResponse = null;
    // GET of the changed-files listing; the reply maps to OutgoingCommitStatusResponse, and
    // wrapped failures use the GET_COMMIT_STATUS type, the same as the incoming status.
    HttpURLConnection con =
        serverRequestExecutor.openConnection(serverRequestExecutor.getServerRequestURL(getOutgoingCommitStatusURL(projectId, branch)),
            ConnectionType.GET, null, null, OperationType.GET_COMMIT_STATUS);
    String refreshTime = con.getHeaderField("refreshTime");
    try {
      int refresh = Integer.valueOf(refreshTime);
      comitStatusRequestListener.setRefreshTime(refresh * 1000);
    } catch (NumberFormatException e) {
      // Parse failed ... use the default.
    }
    final String response;
    try {
      response = ServerRequestHandlerUtil.getResponseFromConnection(con);
    } catch (Exception e) {
      throw new ServerOperationException(OperationType.GET_COMMIT_STATUS, e);
    } finally {
      con.disconnect();
    }
    if (response != null) {
      try {
        statusResponse = mapper.readValue(response, OutgoingCommitStatusResponse.class);
      } catch (Exception e) {
        throw new ServerOperationException(OperationType.GET_COMMIT_STATUS, e);
      }
    }
    return statusResponse;
  }
  
  @Override
  public void pullIncommingChanges(
      String projectId,
      String branch,
      final PullIncommingChangesRequestListener pullRequestListener) {
   
    // A pending pull makes a new call end at once with requestEnded(true, false); no cancel method
    // is shown for it.
    Future<?> lastPullStatus = pullChangesFuture.get();
    if(lastPullStatus != null && !lastPullStatus.isCancelled() && !lastPullStatus.isDone()) {
      pullRequestListener.requestEnded(true, false);
    } else {
      pullChangesFuture.set(pullChangesExecutor.submit(new Runnable() {
  
        @Override
        public void run() {
          PullIncommingChangesResponse statusResponse = null;
          boolean exceptionOccured = false;
          try {
            // Notify the task that we are about to perform the request.
            pullRequestListener.beforeRequestStarted();
            
            try {
              // Delegates to pullIncommingChangesFromServer, which POSTs to the auto-merge
              // endpoint.
              statusResponse = pullIncommingChangesFromServer(
                  projectId, branch, pullRequestListener);
            } catch (ServerRequestException e) {
              exceptionOccured = true;
              if(!Thread.currentThread().isInterrupted()) {
                pullRequestListener.requestFailed(e);
              }
            }
            if(!exceptionOccured 
                && !Thread.currentThread().isInterrupted()) {
              pullRequestListener.statusRetrieved(statusResponse);
            }
          } finally {
            pullRequestListener.requestEnded(Thread.currentThread().isInterrupted(), exceptionOccured);
            pullChangesFuture.set(null);
          }
        }
      }));
    }
  }
  
  /**
   * Send the pull incoming changes request to the server.
   * 
   * @param projectId The project ID.
   * @param branch The branch identifier.
   * @param pullRequestListener The request listener.
   * 
   * @return The response.
   * 
   * @throws ServerRequestException
   * @throws ServerOperationException
   */
  protected PullIncommingChangesResponse pullIncommingChangesFromServer(
      String projectId, String branch,
      final PullIncommingChangesRequestListener pullRequestListener)
          throws ServerRequestException, ServerOperationException {
    PullIncommingChangesResponse statusResponse = null;
    // POSTs an empty body typed application/json to the auto-merge endpoint; the reply maps to
    // PullIncommingChangesResponse.
    final ByteArrayEntity outEntity = new ByteArrayEntity(new byte[0]);
    outEntity.setContentType("application/json");
    HttpURLConnection con =
        serverRequestExecutor.openConnection(serverRequestExecutor.getServerRequestURL(getPullChangesURL(projectId, branch)), 
            ConnectionType.POST, outEntity, null, OperationType.PULL_INCOMMING_COMMITS);
    String refreshTime = con.getHeaderField("refreshTime");
    try {
      int refresh = Integer.valueOf(refreshTime);
      pullRequestListener.setRefreshTime(refresh * 1000);
    } catch (NumberFormatException e) {
      // Parse failed ... use the default.
    }
    final String response;
    try {
      response = ServerRequestHandlerUtil.getResponseFromConnection(con);
    } catch (Exception e) {
      throw new ServerOperationException(OperationType.PULL_INCOMMING_COMMITS, e);
    } finally {
      con.disconnect();
    }
    if (response != null) {
      try {
        statusResponse = mapper.readValue(response, PullIncommingChangesResponse.class);
      } catch (Exception e) {
        throw new ServerOperationException(OperationType.PULL_INCOMMING_COMMITS, e);
      }
    }
    return statusResponse;
  }

  @Override
  public void pushOutgoingChanges(
      String projectId,
      String branch, 
      String commitMessage,
      final PushOutgoingChangesRequestListener pushRequestListener) {
   
    // A pending push makes a new call end at once with requestEnded(true, false).
    Future<?> lastPushStatus = pushChangesFuture.get();
    if(lastPushStatus != null && !lastPushStatus.isCancelled() && !lastPushStatus.isDone()) {
      pushRequestListener.requestEnded(true, false);
    } else {
      pushChangesFuture.set(pushChangesExecutor.submit(new Runnable() {
  
        @Override
        public void run() {
          // The push reply is handed to statusRetrieved as a raw string, without parsing.
          String statusResponse = null;
          boolean exceptionOccured = false;
          try {
            // Notify the task that we are about to perform the request.
            pushRequestListener.beforeRequestStarted();
            
            try {
              statusResponse = pushOutgoingChangesFromServer(
                  projectId, branch, 
                  commitMessage,
                  pushRequestListener);
            } catch (ServerRequestException e) {
              exceptionOccured = true;
              if(!Thread.currentThread().isInterrupted()) {
                pushRequestListener.requestFailed(e);
              }
            }
            if(!exceptionOccured 
                && !Thread.currentThread().isInterrupted()) {
              pushRequestListener.statusRetrieved(statusResponse);
            }
          } finally {
            pushRequestListener.requestEnded(Thread.currentThread().isInterrupted(), exceptionOccured);
            pushChangesFuture.set(null);
          }
        }
      }));
    }
  }
  
  /**
   * Send the push outgoing changes request to the server.
   * 
   * @param projectId The project ID.
   * @param branch The branch identifier.
   * @param commitMessage The commit message.
   * @param pushRequestListener The request listener.
   * 
   * @return The response.
   * 
   * @throws ServerRequestException
   * @throws ServerOperationException
   */
  protected String pushOutgoingChangesFromServer(
      String projectId, String branch,
      String commitMessage,
      final PushOutgoingChangesRequestListener pushRequestListener)
          throws ServerRequestException, ServerOperationException {
    HttpURLConnection con = null;
    String response = null;
    // Every exception in this block, a ServerRequestException from openConnection included, is
    // rethrown as a PUSH_OUTGOING_CHANGES ServerOperationException, so the caller always sees that
    // operation type.
    try {
      // A null commit message becomes an empty text/plain body.
      if (commitMessage == null) {
        commitMessage = "";
      }
      final ByteArrayEntity commitEntity = new ByteArrayEntity(
          commitMessage.getBytes(StandardCharsets.UTF_8), ContentType.TEXT_PLAIN);
      con = serverRequestExecutor.openConnection(
            serverRequestExecutor.getServerRequestURL(getPushChangesURL(projectId, branch)), 
            ConnectionType.POST, commitEntity, null, OperationType.PUSH_OUTGOING_CHANGES);
      String refreshTime = con.getHeaderField("refreshTime");
      try {
        int refresh = Integer.valueOf(refreshTime);
        pushRequestListener.setRefreshTime(refresh * 1000);
      } catch (NumberFormatException e) {
        // Parse failed ... use the default.
      }
      response = ServerRequestHandlerUtil.getResponseFromConnection(con);
    } catch (Exception e) {
      throw new ServerOperationException(OperationType.PUSH_OUTGOING_CHANGES, e);
    } finally {
      // con is still null if building the URL or opening the connection failed, hence the check
      // before disconnect.
      if (con != null) {
        con.disconnect();
      }
    }
    return response;
  }

  /**
   * Computes the URL of the project files.
   * 
   * @param projectId The project id.
   * @param branch The branch.
   * 
   * @return The URL.
   */
  private static String getProjectFilesURL(String projectId, String branch) {
    // For example, project "p1" and branch "main" give
    // "/api/oxygen/projects/p1/workspaces/files?branch=main"; a null or blank branch drops the
    // query. Neither value is URL-encoded.
    StringBuilder sb = new StringBuilder("/api/oxygen/projects");
    sb.append("/").append(projectId).append("/workspaces/files");
    if (branch != null && !branch.trim().isEmpty()) {
      sb.append("?branch=").append(branch);
    }
    return sb.toString();
  }
  
  /**
   * Computes the URL of the project incoming commit status.
   * 
   * @param projectId The project id.
   * @param branch The branch.
   * @param acceptStale Should old status information be accepted.
   * 
   * @return The URL.
   */
  private static String getIncommingCommitStatusURL(String projectId, String branch, boolean acceptStale) {
    // The accept-stale flag is always appended, with "&" or "?" depending on whether a branch came
    // first. "p1", "main" and true give
    // ".../p1/workspaces/incoming-commits/overview?branch=main&accept-stale=true"; a blank branch
    // with false gives "...?accept-stale=false".
    StringBuilder sb = new StringBuilder("/api/oxygen/projects");
    sb.append("/").append(projectId).append("/workspaces/incoming-commits/overview");
    boolean addedQuestionMark = false;
    if (branch != null && !branch.trim().isEmpty()) {
      sb.append("?branch=").append(branch);
      addedQuestionMark = true;
    }
    sb.append(addedQuestionMark ? "&" : "?").append("accept-stale=").append(acceptStale);
    return sb.toString();
  }

  /**
   * Computes the URL of the project outgoing commit status.
   * 
   * @param projectId The project id.
   * @param branch The branch.
   * 
   * @return The URL.
   */
  private static String getOutgoingCommitStatusURL(String projectId, String branch) {
    // For example, "p1" and "main" give
    // "/api/oxygen/projects/p1/workspaces/changed-files?branch=main".
    StringBuilder sb = new StringBuilder("/api/oxygen/projects");
    sb.append("/").append(projectId).append("/workspaces/changed-files");
    if (branch != null && !branch.trim().isEmpty()) {
      sb.append("?branch=").append(branch);
    }
    return sb.toString();
  }
  
  /**
   * Computes the URL of the project pull incoming changes.
   * 
   * @param projectId The project id.
   * @param branch The branch.
   * 
   * @return The URL.
   */
  private static String getPullChangesURL(String projectId, String branch) {
    // For example, "p1" and a blank branch give
    // "/api/oxygen/projects/p1/workspaces/auto-merge-from-project-head".
    StringBuilder sb = new StringBuilder("/api/oxygen/projects");
    sb.append("/").append(projectId).append("/workspaces/auto-merge-from-project-head");
    if (branch != null && !branch.trim().isEmpty()) {
      sb.append("?branch=").append(branch);
    }
    return sb.toString();
  }
  
  /**
   * Computes the URL of the project push outgoing changes.
   * 
   * @param projectId The project id.
   * @param branch The branch.
   * 
   * @return The URL.
   */
  private static String getPushChangesURL(String projectId, String branch) {
    // For example, "p1" and "dev" give "/api/oxygen/projects/p1/workspaces/integrate?branch=dev".
    StringBuilder sb = new StringBuilder("/api/oxygen/projects");
    sb.append("/").append(projectId).append("/workspaces/integrate");
    if (branch != null && !branch.trim().isEmpty()) {
      sb.append("?branch=").append(branch);
    }
    return sb.toString();
  }
  
  /**
   * Unlike the workspace builders above, the path and branch are encoded with URLEncoder, which
   * turns "a b/c.xml" into "a+b%2Fc.xml". The branch goes into a revision parameter.
   */
  private static String getOpenFileURL(String filePath, String projectId, String branch) {
    StringBuilder sb = new StringBuilder("/api/oxygen/projects");
    sb.append("/").append(projectId);
    sb.append("/workspaces/file?path=");
    sb.append(URLEncoder.encode(filePath, StandardCharsets.UTF_8));
    if (branch != null && !branch.trim().isEmpty()) {
      sb.append("&revision=").append(URLEncoder.encode(branch, StandardCharsets.UTF_8));
    }
    return sb.toString();
  }
  
  private static String getOpenFileInBrowserURL(String filePath, String projectId, String branch) {
    // For example, project "p1", branch "main" and path "a b/c.xml" give
    // "/workspace/p1/main/publication/publications/a%20b/c.xml". A null branch is appended as the
    // text "null".
    StringBuilder queryBuilder = new StringBuilder().append("/workspace/").append(projectId);
    queryBuilder.append("/").append(branch);
    queryBuilder.append("/publication/publications/");
    // Only the spaces from the file path are escaped.
    queryBuilder.append(filePath.replaceAll(" ", "%20"));
    return queryBuilder.toString();
  }
  
  private static String getOpenProjectURL(String projectId, String branch) {
    // For example, "p1" and "main" give "/workspace/p1/main/publication/publications", relative to
    // the server root.
    StringBuilder queryBuilder = new StringBuilder().append("/workspace/").append(projectId);
    queryBuilder.append("/").append(branch);
    queryBuilder.append("/publication/publications");
    return queryBuilder.toString();
  }
  
  private static String getShowChangesInProjectURL(String projectId, String branch) {
    // For example, "p1" and "main" give "/workspace/p1/main/publication/changes".
    StringBuilder queryBuilder = new StringBuilder().append("/workspace/").append(projectId);
    queryBuilder.append("/").append(branch);
    queryBuilder.append("/publication/changes");
    return queryBuilder.toString();
  }
  
  @Override
  public FileUploadResponse uploadFile(String projectId, String branchName, String filename, 
      String fileTitle, byte[] fileContent) throws ServerOperationException {
    // A synchronous multipart POST whose JSON reply maps to FileUploadResponse. The catch below
    // takes every exception, so the no-response error thrown just above also reaches the caller
    // wrapped inside a second UPLOAD_FILE ServerOperationException.
    try {
      String uploadUrl = buildFileUploadURL(projectId, branchName);
      HttpEntity entity = buildFileUploadHttpEntity(filename, fileTitle, fileContent);
      String response = serverRequestExecutor.getRequestResponse(
          serverRequestExecutor.getServerRequestURL(uploadUrl), 
          ConnectionType.POST, entity, null, OperationType.UPLOAD_FILE);
      if (response == null) {
        throw new ServerOperationException(OperationType.UPLOAD_FILE, "No response received from server");
      }
      return mapper.readValue(response, FileUploadResponse.class);
    } catch (Exception e) {
      throw new ServerOperationException(OperationType.UPLOAD_FILE, e);
    }
  }

  /**
   * Computes the URL of the project upload the file.
   * 
   * @param projectId the projectId.
   * @param branchName the branchName.
   * 
   * @return The URL.
   */
  private String buildFileUploadURL(String projectId, String branchName) {
    StringBuilder sb = new StringBuilder();
    // The project ID replaces the {projectId} placeholder unencoded, while the branch is
    // URL-encoded into revision. "p1" and "feature x" give
    // "/api/oxygen/projects/p1/workspaces/file?revision=feature+x".
    sb.append("/api/oxygen/projects/{projectId}/workspaces/file".replace("{projectId}", projectId));
    if (branchName != null && !branchName.trim().isEmpty()) {
      sb.append("?revision=").append(URLEncoder.encode(branchName, StandardCharsets.UTF_8));
    }
    return sb.toString();
  }
  
  /**
   * Computes the URL of the project for adding a new folder.
   * 
   * @param projectId The project ID.
   * @param branchName The branch name.
   * 
   * @return The URL.
   */
  private String buildNewFolderURL(String projectId, String branchName) {
    StringBuilder sb = new StringBuilder();
    // Same pattern with the branch in a branch parameter: "p1" and "main" give
    // "/api/oxygen/projects/p1/workspaces/insert-empty-folder?branch=main".
    sb.append("/api/oxygen/projects/{projectId}/workspaces/insert-empty-folder".replace("{projectId}", projectId));
    if (branchName != null && !branchName.trim().isEmpty()) {
      sb.append("?branch=").append(URLEncoder.encode(branchName, StandardCharsets.UTF_8));
    }
    return sb.toString();
  }

  /**
   * Builds the file upload http entity
   * 
   * @param filename The filename.
   * @param fileTitle The title.
   * @param fileContent The file content.
   * 
   * @return the upload payload.
   */
  private  HttpEntity buildFileUploadHttpEntity(String filename, String fileTitle, 
      byte[] fileContent) {
    // filename is always sent, both as a text part and as the file part's name. fileTitle is added
    // only when it is non-blank. The content goes out as application/octet-stream.
    MultipartEntityBuilder builder = MultipartEntityBuilder.create();
    builder.addTextBody("filename", filename, ContentType.TEXT_PLAIN);
    if (fileTitle != null && !fileTitle.trim().isEmpty()) {
      builder.addTextBody("fileTitle", fileTitle, ContentType.TEXT_PLAIN);
    }
    builder.addBinaryBody("file", fileContent, ContentType.APPLICATION_OCTET_STREAM, filename);
    return builder.build();
  }

  @Override
  public String getProjectsURL() throws ServerOperationException {
    // Returns the absolute URL of the projects page.
    return serverRequestExecutor.getServerRequestURL("/projects");
  }

}
