/*
 * Sends task-related HTTP requests to a review server through one shared ServerRequestExecutorImpl
 * and reports progress to listener callbacks. Retrieval and upload each run on a single-thread
 * executor, and the future of the current job is kept in an AtomicReference so that a second call
 * is turned away while one is pending. Deletes run on a cached pool with no such guard. After the
 * task list is fetched, an activity-statistics request fills change and comment counts on each
 * RemoteTask, merged with activity information read from options and then saved back. Merge work
 * goes to GetChangesOperationHandler, while link, browser, token, ping and review-state calls run
 * synchronously on the caller's thread.
 */
package com.valtevik.tasks.connection;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.valtevik.tasks.ReviewContributeTasksPlugin;
import com.valtevik.tasks.ReviewContributeTasksPluginExtension;
import com.valtevik.tasks.connection.datamapping.TaskDetails;
import com.valtevik.tasks.connection.operation.OperationType;
import com.valtevik.tasks.connection.operation.exception.ServerOperationException;
import com.valtevik.tasks.connection.operation.exception.ServerRequestException;
import com.valtevik.tasks.connection.operation.listener.MergeTaskRequestListener;
import com.valtevik.tasks.connection.operation.listener.RetrieveTasksRequestListener;
import com.valtevik.tasks.connection.operation.listener.ServerRequestListener;
import com.valtevik.tasks.connection.operation.listener.UploadTaskRequestListener;
import com.valtevik.tasks.connection.requests.ConnectionType;
import com.valtevik.tasks.connection.requests.GetChangesOperationHandler;
import com.valtevik.tasks.connection.requests.ServerAuthenticationManager;
import com.valtevik.tasks.connection.requests.ServerRequestExecutorImpl;
import com.valtevik.tasks.options.OptionTag;
import com.valtevik.tasks.options.OptionsManager;
import com.valtevik.tasks.options.OptionsUtils;
import com.valtevik.tasks.ui.MessagesProvider;
import com.valtevik.tasks.util.ExceptionInfoUtil;
import com.valtevik.tasks.view.task.RemoteTask;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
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
 * Handles various task operation operations like getting, uploading, deleting or merging tasks.
 */
public class ServerRequestsHandlerImpl implements ServerRequestsHandler, NotificationsServerRequestsHandler {
  /**
   * Logger for logging.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(ServerRequestsHandlerImpl.class.getName());
  /**
   * Maps JSON content to objects and back.
   */
  private final ObjectMapper mapper = new ObjectMapper();
  /**
   * Executor for get tasks requests.
   */
  private final ExecutorService retrieveTasksExecutor = Executors.newSingleThreadExecutor();
  /**
   * The last get tasks request that was submitted to executor.
   */
  private final AtomicReference<Future<?>> lastRetrieveTasksFuture = new AtomicReference<Future<?>>();
  /**
   * Executor for delete tasks requests.
   */
  private final ExecutorService deleteTasksExecutor = Executors.newCachedThreadPool();
  /**
   * Executor for upload tasks requests.
   */
  private final ExecutorService uploadTasksExecutor = Executors.newSingleThreadExecutor();
  /**
   * The last upload task request that was submitted to executor.
   */
  private final AtomicReference<Future<?>> lastUploadTasksFuture = new AtomicReference<Future<?>>();
  /**
   * Handler for get changes operation.
   */
  private GetChangesOperationHandler getChangesOperationsHandler;
  /**
   * Executor for requests.
   */
  private ServerRequestExecutorImpl serverRequestExecutor;
  /**
   * Opens a URL in a web browser.
   */
  private BrowserOpener browserOpener;
  /**
   * Manager for server connections and authentication.
   */
  private ServerAuthenticationManager serverAuthenticationManager;
  
  /**
   * Constructor.
   * 
   * @param getChangesOperationsHandler Handler for get changes operation.
   * @param serverRequestExecutor Executor for requests.
   * @param browserOpener Opens a URL in a web browser.
   * @param serverAuthenticationManager Manager for server connections and authentication.
   */
  public ServerRequestsHandlerImpl(
      GetChangesOperationHandler getChangesOperationsHandler,
      ServerRequestExecutorImpl serverRequestExecutor, 
      BrowserOpener browserOpener,
      ServerAuthenticationManager serverAuthenticationManager) {
    // Fields are only assigned here, with no null checks, so a null collaborator shows up only
    // when a method first uses it.
    this.serverRequestExecutor = serverRequestExecutor;
    this.getChangesOperationsHandler = getChangesOperationsHandler;
    this.browserOpener = browserOpener;
    this.serverAuthenticationManager = serverAuthenticationManager;
  }
  
  @Override
  public void deleteTask(
      final String taskID,
      final ServerRequestListener deleteTaskRequestListener) {
    // Each delete is its own job on the cached pool, so several deletes can run at once. The
    // listener may be null, as when uploadTask removes a cancelled upload, which is why every
    // callback is guarded.
    deleteTasksExecutor.submit(new Runnable() {
      @Override
      public void run() {
        if (deleteTaskRequestListener != null) {
          deleteTaskRequestListener.beforeRequestStarted();
        }
        
        // Stays false for interruptions and 401 answers, so requestEnded flags an error only when
        // requestFailed was also called.
        boolean errorHappened = false;
        try {
          HttpURLConnection con = null;
          try {
            String version = getEditorVersion();
            // The request form depends on the editor version. For "18.1" the call is a POST with
            // an empty body to /api/review/tasks/{id}/delete; for any other version it is a DELETE
            // with no body to /api/review/tasks/{id}. For example, id "abc" gives ".../abc/delete"
            // or ".../abc".
            boolean postMethod = "18.1".equals(version);
            String tasksURL = "/api/review/tasks/" + taskID;
            if (postMethod) {
              tasksURL = tasksURL + "/delete";
            }

            try {
              con = serverRequestExecutor.openConnection(
                  serverRequestExecutor.getServerRequestURL(tasksURL),
                  postMethod ? ConnectionType.POST : ConnectionType.DELETE, 
                  postMethod ? new StringEntity("") : null,
                  null,
                  OperationType.DELETE_TASK);
              // Request was executed, update options with tasks information.
              TasksActivityInformation lastTasksInfoFromOptions = OptionsUtils.getLastTasksActivityFromOptions();
              // The stored activity entry is keyed by the id from TasksActivityUtil, not the raw
              // task id. Options are written only when an entry was actually removed.
              boolean removed = lastTasksInfoFromOptions.removeTaskActivity(TasksActivityUtil.getTaskActivityInfoId(taskID));
              if (removed) {
                OptionsUtils.saveTasksInformationInOptions(lastTasksInfoFromOptions);
              }
            } catch (UnsupportedEncodingException e) {}
          } catch (ServerRequestException e) {
            // A failure is silent when the worker was interrupted (cancelled) or the server
            // answered 401 Unauthorized. In either case requestFailed is skipped and the error
            // flag stays false.
            boolean ignore = Thread.currentThread().isInterrupted()
                || (e instanceof ServerOperationException && ((ServerOperationException) e).getHttpResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED);
            if (!ignore) {
              errorHappened = true;
              if (deleteTaskRequestListener != null) {
                deleteTaskRequestListener.requestFailed(e);
              }
            }
          } finally {
            // Once openConnection has returned, the connection is disconnected on every path,
            // including exceptions.
            if (con != null) {
              con.disconnect();
            }
          }
        } finally {
          if (deleteTaskRequestListener != null) {
            // Runs even when an unchecked exception escapes the request. It passes whether the
            // worker was interrupted and whether a reported error happened.
            deleteTaskRequestListener.requestEnded(Thread.currentThread().isInterrupted(), errorHappened);
          }
        }
      }
    });
  }

  /**
   * <p>
   * Gets the editor version.
   * </p>
   * <p>
   * In some cases, we need to know the version of the editor and to perform different requests
   * according to the version.
   * </p>
   * 
   * @return The version of the Oxygen.
   */
  protected String getEditorVersion() {
    // Read on the worker thread at each delete. Because it is protected, overriding it changes
    // which request form deleteTask chooses.
    return ReviewContributeTasksPluginExtension.getPluginWorkspaceAccess().getVersion();
  }
  
  @Override
  public void getTasks(final String taskId, final RetrieveTasksRequestListener retrieveTasksListener) {
    // A previous retrieval that is neither cancelled nor done blocks this call. The listener then
    // gets requestEnded(true, false) at once, without beforeRequestStarted, and no job is queued.
    Future<?> lastRetrieveTasks = lastRetrieveTasksFuture.get();
    if (lastRetrieveTasks != null) {
      if (!lastRetrieveTasks.isCancelled() && !lastRetrieveTasks.isDone()) {
        retrieveTasksListener.requestEnded(true, false);
        return;
      }
    }
    
    
    // The stored future lets cancelGetTasks interrupt the job and lets later calls see that it is
    // busy. The job clears it in its own finally block.
    lastRetrieveTasksFuture.set(retrieveTasksExecutor.submit(new Runnable() {
      @Override
      public void run() {
        List<RemoteTask> tasks = null;
        boolean exceptionOccured = false;
        try {
          // Called inside the outer try, so requestEnded still fires and the future is still
          // cleared if this callback throws.
          retrieveTasksListener.beforeRequestStarted();
          
          try {
            // Only the bare task list is fetched here. The activity steps below change these
            // RemoteTask objects in place before they are delivered.
            tasks = retrieveTasksFromServer(taskId, retrieveTasksListener);

            // Read before the activity request so the merge below can carry over each task's local
            // base URL, last merged time and earlier changed-file ids.
            TasksActivityInformation allActivitiesFromOptions = OptionsUtils.getLastTasksActivityFromOptions();
            
            // With an empty list, or when SKIP_ACTIVITY_CHECKS is set, no statistics are requested
            // and the stored activity information is left as it was.
            if (tasks != null && tasks.size() > 0) {
              // Check if the feature to retrieve tasks activity information is enabled.
              if (!OptionsManager.getInstance().getBooleanProperty(OptionTag.SKIP_ACTIVITY_CHECKS)) {
                // Request the activities since the last refresh time.
                String activitiesUrl = "/api/review/activities/statistics?role=owner";
                // Only a positive stored refresh time is sent. For example, a stored 1700 gives
                // "...?role=owner&countChangesFrom=1700", while 0 or no stored info omits the
                // parameter and leaves lastRefreshTimeLong at 0.
                String lastRefreshTime = null;
                long lastRefreshTimeLong = 0;
                if (allActivitiesFromOptions != null) {
                  lastRefreshTimeLong = allActivitiesFromOptions.getLastRefreshTime();

                  if (lastRefreshTimeLong > 0) {
                    lastRefreshTime = String.valueOf(lastRefreshTimeLong);
                  }
                }

                if (lastRefreshTime != null) {
                  activitiesUrl = activitiesUrl + "&countChangesFrom=" + lastRefreshTime;
                }

                String activitiesResult = serverRequestExecutor.getRequestResponse(
                    serverRequestExecutor.getServerRequestURL(activitiesUrl),
                    ConnectionType.GET, null, null, OperationType.GET_TASKS);
                // A null body skips all activity work, so the counts stay unset and options are
                // unchanged.
                if (activitiesResult != null) {
                  // Built from scratch, so the saved information holds entries only for tasks in
                  // the current list, plus the new refresh time.
                  TasksActivityInformation lastTasksInfoFromServer = new TasksActivityInformation();

                  JSONParser parser = new JSONParser();
                  JSONObject activitiesInfo = null;
                  try {
                    // A parse error becomes a GET_TASKS ServerOperationException. The outer catch
                    // then handles it like any request failure.
                    activitiesInfo = (JSONObject) parser.parse(activitiesResult);
                  } catch (Exception e) {
                    throw new ServerOperationException(OperationType.GET_TASKS, e);
                  }

                  // The server's generation time becomes the next refresh time, so the following
                  // refresh counts changes from when this response was produced.
                  Long generationTime = (Long) activitiesInfo.get("generationTime");
                  lastTasksInfoFromServer.setLastRefreshTime(generationTime);

                  // Create map with tasks details.
                  JSONArray activitiesArray = (JSONArray) activitiesInfo.get("tasksActivities");
                  // Without a tasksActivities array nothing is merged and nothing is saved,
                  // although the tasks are still delivered.
                  if (activitiesArray != null) {
                    int size = activitiesArray.size();
                    // Indexes the statistics by taskID so each task can be found directly. If a
                    // taskID repeats, the later entry wins.
                    Map<String, JSONObject> activitiesDetails = new HashMap<String, JSONObject>(size);
                    for (int i = 0; i < size; i++) {
                      JSONObject taskActivityDetails = (JSONObject) activitiesArray.get(i);
                      String taskID = (String) taskActivityDetails.get("taskID");
                      activitiesDetails.put(taskID, taskActivityDetails);
                    }

                    for (int i = 0; i < tasks.size(); i++) {
                      RemoteTask task = tasks.get(i);

                      String taskID = task.getID();
                      // Activity entries are stored under this derived id, both when reading from
                      // options and when saving.
                      String taskActivityId = TasksActivityUtil.getTaskActivityInfoId(taskID);

                      TasksActivityInformation.TaskActivityInfo infoFromOptions = allActivitiesFromOptions == null ? null
                          : allActivitiesFromOptions.getTaskActivity(taskActivityId);

                          // A fresh entry is made for each task. The local base URL is copied from
                          // options here, and earlier changed-file ids may be merged in further
                          // down.
                          TasksActivityInformation.TaskActivityInfo newInfo = new TasksActivityInformation.TaskActivityInfo(taskActivityId);
                          if (infoFromOptions != null) {
                            // Preserve the local base URL stored in options.
                            newInfo.setLocalBaseURL(infoFromOptions.getLocalBaseURL());
                          }

                          // A task merged after the last refresh needs statistics counted from its
                          // merge time, because the bulk response counts from the older refresh
                          // time. For example, with a last refresh of 1000 and a last merge of
                          // 1500 this is true. With no stored refresh, lastRefreshTimeLong is 0,
                          // so any positive merge time counts.
                          boolean taskWasMergedAfterLastRefresh = infoFromOptions == null ? false
                              : infoFromOptions.getLastMergedTime() > lastRefreshTimeLong;

                              JSONObject taskDetailsFromServer = null;
                              // If the task was merged after the last refresh, then request the information for this task with new countChangesFrom query parameter.
                              if (taskWasMergedAfterLastRefresh) {
                                // One extra request is sent per merged task, restricted with the
                                // task parameter. For the example above the query ends in
                                // "&task=abc&countChangesFrom=1500".
                                String taskActivitiesUrl = "/api/review/activities/statistics?role=owner&task="
                                    + taskID + "&countChangesFrom=" + infoFromOptions.getLastMergedTime();
                                String taskActivitiesResult = serverRequestExecutor.getRequestResponse(
                                    serverRequestExecutor.getServerRequestURL(taskActivitiesUrl),
                                    ConnectionType.GET, null, null, OperationType.GET_TASKS);
                                if (taskActivitiesResult != null) {
                                  try {
                                    activitiesInfo = (JSONObject) parser.parse(taskActivitiesResult);
                                    JSONArray taskActivitiesArray = (JSONArray) activitiesInfo.get("tasksActivities");
                                    // The first element of the per-task tasksActivities array is
                                    // taken as this task's details.
                                    taskDetailsFromServer = (JSONObject) taskActivitiesArray.get(0);
                                  } catch (Exception e) {
                                    // A parse error, a missing array or an empty array all end up
                                    // here, and the whole retrieval fails.
                                    throw new ServerOperationException(OperationType.GET_TASKS, e);
                                  }
                                }
                              } else {
                                // A task absent from the bulk statistics gets null details, so its
                                // counts stay unset. Its entry then holds only the copied base
                                // URL.
                                taskDetailsFromServer = activitiesDetails.get(taskID);
                              }

                              if (taskDetailsFromServer != null) {
                                // Is there at least one file was changed.
                                Boolean hasChanges = (Boolean) taskDetailsFromServer.get("hasChanges");
                                // A missing hasChanges value counts as false.
                                task.setHasChanges(hasChanges == null ? false : hasChanges.booleanValue());

                                // The number of comments.
                                Long lastCommentsCount = (Long) taskDetailsFromServer.get("lastCommentsCount");
                                // A missing lastCommentsCount becomes 0, and the JSON long is
                                // narrowed to int.
                                task.setNewMessagesCount((int) (lastCommentsCount == null ? 0l : lastCommentsCount.longValue()));

                                Set<String> lastChangedFilesFromOptions = null;

                                // Earlier changed-file ids are kept only when no merge happened
                                // since the last refresh. After a merge, only the server's list,
                                // counted from the merge time, is used.
                                if (infoFromOptions != null) {
                                  // If merge task request was performed after the last get task request, then the information from the server is valid after the merged time.
                                  if (!taskWasMergedAfterLastRefresh) {
                                    lastChangedFilesFromOptions = infoFromOptions.getModifiedFilesIds();
                                  }
                                }

                                // A set, so ids reported by both the server and options count
                                // once. For example, server {a, b} plus options {b, c} gives a
                                // new-files count of 3.
                                Set<String> lastChangedFiles = new HashSet<String>();
                                JSONArray lastChangedFilesArray = (JSONArray) taskDetailsFromServer.get("lastChangedFiles");
                                if (lastChangedFilesArray != null) {
                                  int count = lastChangedFilesArray.size();
                                  for (int j = 0; j < count; j++) {
                                    lastChangedFiles.add((String) lastChangedFilesArray.get(j));
                                  }
                                }

                                if (lastChangedFilesFromOptions != null) {
                                  lastChangedFiles.addAll(lastChangedFilesFromOptions);
                                }
                                newInfo.setModifiedFilesIds(lastChangedFiles);
                                task.setNewFilesChangedCount(lastChangedFiles.size());
                              }

                              // Entries that containsValidData rejects are removed rather than
                              // stored.
                              if (newInfo.containsValidData()) {
                                lastTasksInfoFromServer.addTaskActivity(taskActivityId, newInfo);
                              } else {
                                lastTasksInfoFromServer.removeTaskActivity(taskActivityId);
                              }
                    }

                    // All requests succeeded, store the new activity information.
                    OptionsUtils.saveTasksInformationInOptions(lastTasksInfoFromServer);
                  }
                }
              }
            }
          } catch (ServerRequestException e) {
            // Any request or parse failure fails the whole retrieval, and tasks is not delivered
            // even when the list itself was fetched.
            exceptionOccured = true;
            // Failures after cancellation are not reported to the listener.
            if (!Thread.currentThread().isInterrupted()) {
              retrieveTasksListener.requestFailed(e);
            }
          }

          // Runs only after a clean, uncancelled run. The delivered tasks carry counts only where
          // statistics were found.
          if (!exceptionOccured && !Thread.currentThread().isInterrupted()) {
            retrieveTasksListener.tasksRetrieved(tasks);
          }
        } finally {
          // Clearing the future in finally lets the next getTasks call through, even after a
          // failed job.
          retrieveTasksListener.requestEnded(Thread.currentThread().isInterrupted(), exceptionOccured);
          //clear the future
          lastRetrieveTasksFuture.set(null);
        }
      }
    }));
  }

  /**
   * @param taskId Retrieve only the task with this identifier.
   * @param retrieveTasksListener Listener notified when some events occurred during the request execution. 
   * 
   * @return The tasks from server without additional information about tasks activity.
   * 
   * @throws ServerRequestException
   * @throws ServerOperationException
   */
  protected List<RemoteTask> retrieveTasksFromServer(final String taskId,
      final RetrieveTasksRequestListener retrieveTasksListener) throws ServerRequestException, ServerOperationException {
    List<RemoteTask> tasks = null;
    HttpURLConnection con;
    // A null id lists the tasks for role=owner. Otherwise the single-task endpoint is used, and
    // its one object is wrapped in a list.
    if (taskId == null) {
      con = serverRequestExecutor.openConnection(serverRequestExecutor.getServerRequestURL("/api/review/tasks?role=owner"),
          ConnectionType.GET, null, null, OperationType.GET_TASKS);
    } else {
      // Request only the task with the given identifier.
      con = serverRequestExecutor.openConnection(
          serverRequestExecutor.getServerRequestURL("/api/review/tasks/" + taskId),
          ConnectionType.GET, null, null, OperationType.GET_TASKS);
    }

    // Get the refresh time from response headers.
    String refreshTime = con.getHeaderField("refreshTime");
    // The refreshTime header is in seconds and is passed on in milliseconds, so "30" becomes
    // 30000. A missing or non-numeric header throws NumberFormatException, which is ignored, so
    // the listener is not told.
    try {
      int refresh = Integer.valueOf(refreshTime);
      retrieveTasksListener.setRefreshTime(refresh * 1000);
    } catch (NumberFormatException e) {}

    String response = null;
    try {
      // Any read error becomes a GET_TASKS ServerOperationException. The connection is
      // disconnected whether or not the body was read.
      response = ServerRequestHandlerUtil.getResponseFromConnection(con);
    } catch (Exception e) {
      throw new ServerOperationException(OperationType.GET_TASKS, e);
    } finally {
      con.disconnect();
    }
    
    String tasksResponse = response.toString();
    
    if (tasksResponse != null) {
      try {
        // Jackson binds either a JSON array into a List<RemoteTask> or a single JSON object into
        // one RemoteTask.
        if (taskId == null) {
          // Create the task list.
          tasks = mapper.readValue(tasksResponse,
              mapper.getTypeFactory().constructCollectionType(List.class, RemoteTask.class)); 
        } else {
          tasks = new ArrayList<RemoteTask>();
          // Add the single task in task list.
          RemoteTask remoteTask = mapper.readValue(tasksResponse, 
              mapper.getTypeFactory().constructType(RemoteTask.class));
          tasks.add(remoteTask);
        }

      } catch (Exception e) {
        // Mapping errors are wrapped as GET_TASKS failures, so callers see one exception type.
        throw new ServerOperationException(OperationType.GET_TASKS, e);
      }
    }
    return tasks;
  }
  
  @Override
  public void cancelGetTasks() {
    // cancel(true) interrupts a running job. That job then skips requestFailed and tasksRetrieved,
    // reports requestEnded with cancelled true, and clears the future itself.
    Future<?> lastRetrieveTasks = lastRetrieveTasksFuture.get();
    if (lastRetrieveTasks != null && !lastRetrieveTasks.isCancelled()) {
      lastRetrieveTasks.cancel(true);
    }
  }
  
  /**
   * A synchronous GET that returns the raw response body. No OperationType is passed.
   */
  public String getAuthenticationToken() throws UnsupportedCharsetException, ServerRequestException {
    return serverRequestExecutor.getRequestResponse(
        serverRequestExecutor.getServerRequestURL("/api/notifications/authenticationToken"), 
        ConnectionType.GET, 
        null, 
        null, 
        null);
  }
  
  public String getAuthorizationToken(String ... topics) throws Exception {
    // A null or empty topic array is rejected before any request is sent.
    if(topics == null || topics.length ==0) {
      throw new IllegalArgumentException("The required topic(s) shoudn't be null!");
    } else {
      StringBuilder sb = new StringBuilder("/api/notifications/authorizationToken");
      for (int i = 0; i < topics.length; i++) {
        // One topic parameter is added per argument, in order. For example, ("a", "b") gives
        // "/api/notifications/authorizationToken?topic=a&topic=b", and topics are appended as
        // given.
        sb.append((i == 0) ? "?" : "&").append("topic=").append(topics[i]);
      }
      return serverRequestExecutor.getRequestResponse(
          serverRequestExecutor.getServerRequestURL(sb.toString()), 
          ConnectionType.GET, 
          null, 
          null, 
          null);
    }
  }
  
  @Override
  public String getFeaturesConfigFile() throws Exception{
    // Synchronously fetches /config.json from the server and returns its body text.
    return serverRequestExecutor.getRequestResponse(
        serverRequestExecutor.getServerRequestURL("/config.json"), 
        ConnectionType.GET, 
        null, 
        null,
        null);
  }
  
  /**
   * Parse JSON content from a string.
   * 
   * @param response JSON content.
   * 
   * @return A JSON object from string.
   * 
   * @throws ParseException The string doesn't contain valid JSON content.
   */
  private static JSONObject parseJSON(String response) throws ParseException {
    JSONParser parser = new JSONParser();
    // Throws ClassCastException if the top-level JSON value is not an object. The only caller
    // catches every exception from it.
    return (JSONObject) parser.parse(response);
  }

  @Override
  public void uploadTask(
      final File packageZipFile,
      final TaskDetails uploadData, 
      final UploadTaskRequestListener uploadTaskRequestListener,
      final URL taskLocalBaseURL) {
    // An upload that is neither cancelled nor done makes this call return silently, with no
    // listener callback.
    Future<?> lastUploadTasks = lastUploadTasksFuture.get();
    if (lastUploadTasks != null) {
      if (!lastUploadTasks.isCancelled() && !lastUploadTasks.isDone()) {
        // An upload is already in progress.
        return;
      }
    }


    // Kept so cancelUploadTask can interrupt the job. Unlike retrieval, the job does not clear
    // this reference, so a finished future counts as idle through isDone.
    lastUploadTasksFuture.set(uploadTasksExecutor.submit(new Runnable() {
      @Override
      public void run() {
        // Called outside the try blocks, so if it throws, requestEnded is never called.
        uploadTaskRequestListener.beforeRequestStarted();
        RemoteTask uploadedTask = null;
        boolean exceptionEncountered = false;
        try {
          try {
            // The multipart body is built on the worker thread. A JsonProcessingException from
            // building it falls to the general catch below.
            HttpEntity entity = buildUploadHttpEntity(packageZipFile, uploadData);
            String result = serverRequestExecutor.getRequestResponse(
                serverRequestExecutor.getServerRequestURL("/api/review/tasks/upload"),
                ConnectionType.POST,
                entity,
                Integer.MAX_VALUE,
                OperationType.UPLOAD_TASK);
            if (result != null) {
              // The created task is mapped from the response. Its id is what a cancelled upload
              // uses to delete it.
              uploadedTask = mapper.readValue(result, RemoteTask.class);
            }
          } catch (ServerRequestException e) {
            //check the error code
            if (e instanceof ServerOperationException) {
              // The next steps check for a 400 answer whose reason JSON is
              // "incomplete_archive_content". In that case a localized memory suggestion naming
              // the plugin is attached as exception details. Any failure while reading the reason
              // is swallowed, and the exception is reported unchanged.
              ServerOperationException se = (ServerOperationException) e;
              String details = null;
              Exception originalEx = ((ServerOperationException) e).getOriginalException();
              if (originalEx instanceof IOException) {
                IOException e1 = (IOException) originalEx;
                if (ExceptionInfoUtil.getReasonCode(e1) == HttpURLConnection.HTTP_BAD_REQUEST) {
                  //extract  the name of the reason
                  String reason = ExceptionInfoUtil.getReason(e1);
                  if (reason != null) {
                    JSONObject reasonInfo;
                    try {
                      reasonInfo = parseJSON(reason);
                      //get the actual message
                      if (reasonInfo != null) {
                        Object reasonName = reasonInfo.get("reason");

                        if ("incomplete_archive_content".equals(reasonName)) {
                          //suggest increasing the memory
                          details = MessageFormat.format(
                              MessagesProvider.getInstance().getMessage(
                                  "increase_memory_suggestion"),
                              ReviewContributeTasksPlugin.getInstance().getDescriptor().getName());
                        }
                      }
                    } catch (Exception e2) {
                    }
                  }
                }
              }
              if (details != null) {
                se.setExceptionDetails(details);
              }
            }
            // Every ServerRequestException is reported, even when the job was cancelled, unlike in
            // retrieval.
            exceptionEncountered = true;
            uploadTaskRequestListener.requestFailed(e);

          } catch (Exception e) {
            // Other exceptions, such as JSON mapping errors, are wrapped as UPLOAD_TASK failures.
            // I/O problems are logged at debug level and anything else at error level.
            exceptionEncountered = true;
            uploadTaskRequestListener.requestFailed(new ServerOperationException(OperationType.UPLOAD_TASK, e));

            if (!(e instanceof IOException)) {
              LOGGER.error(e.getMessage(), e);
            } else {
              LOGGER.debug(e.getMessage(), e);
            }
          }
          // On an uncancelled success, the local base URL is stored for the new task before
          // listeners hear of it.
          if (!Thread.currentThread().isInterrupted() && !exceptionEncountered) {
            TasksActivityUtil.storeTaskLocalBaseUrlInOptions(taskLocalBaseURL, uploadedTask);
            uploadTaskRequestListener.tasksUploaded(uploadedTask);
          } else if (Thread.currentThread().isInterrupted() && uploadedTask != null && uploadedTask.getID() != null) {
            // Delete the uploaded task if a cancel operation was performed and remote task was successfully created.
            deleteTask(uploadedTask.getID(), null);
          }
        } finally {
          // Always reports the end, passing the interrupt state as cancelled along with the error
          // flag.
          uploadTaskRequestListener.requestEnded(Thread.currentThread().isInterrupted(), exceptionEncountered);
        }
      }
    }));
  }
  
  /**
   * @param packageZipFile Package with resources and the descriptor file.
   * @param uploadData Task details.
   * 
   * @return The HTTP entity for the request.
   * 
   * @throws JsonProcessingException
   */
  @VisibleForTesting
  HttpEntity buildUploadHttpEntity(final File packageZipFile, final TaskDetails uploadData) throws JsonProcessingException {
    // The file name goes into the "task" part, so "package.zip" is sent with file name
    // "package.zip".
    String zipFileName = packageZipFile.getName();

    MultipartEntityBuilder builder = MultipartEntityBuilder.create();
    // Two parts are sent: "details" holds the TaskDetails serialized by the shared mapper as JSON
    // text, and "task" holds the zip file.
    String taskDetails = mapper.writeValueAsString(uploadData);
    builder.addTextBody("details", taskDetails, ContentType.APPLICATION_JSON);
    builder.addBinaryBody("task", packageZipFile, ContentType.create("application/zip"), zipFileName);
    
    return builder.build();
  }
  
  @Override
  public void cancelUploadTask() {
    // Unlike cancelGetTasks, this clears the reference at once, so a new upload can start while
    // the interrupted job is still finishing.
    Future<?> lastUploadTasks = lastUploadTasksFuture.get();
    if (lastUploadTasks != null) {
      if (!lastUploadTasks.isCancelled()) {
        lastUploadTasks.cancel(true);
        lastUploadTasksFuture.set(null);
      }
    }
  }
  
  @Override
  public void getChanges(final String taskID,
      final MergeTaskRequestListener mergeTaskRequestListener) {
    // Delegates to the handler, which tracks its own running operation for cancelMergeChanges.
    getGetChangesOperationsHandler().getChanges(taskID, mergeTaskRequestListener);
  }
  
  @Override
  public void cancelMergeChanges() {
    getGetChangesOperationsHandler().cancel();
  }
  
  @Override
  public void openInBrowser(String taskID) throws ServerOperationException {
    // The URL comes from getTaskLink, so id "abc" opens the server URL for "/tasks/abc".
    String taskOverviewURL = getTaskLink(taskID);
    // Open task overview page.
    browserOpener.openWebpage(taskOverviewURL);
  }
  
  @Override
  public void openActivityInBrowser(String taskID) throws ServerOperationException {
    // Uses the same task link with "/activity" appended.
    String taskActivityURL = getTaskLink(taskID) +  "/activity";
    // Open task activity page.
    browserOpener.openWebpage(taskActivityURL);
  }
  
  @Override
  public String getTaskLink(String taskID) throws ServerOperationException {
    // Only a server URL is built here; no request is sent.
    return serverRequestExecutor.getServerRequestURL("/tasks/" + taskID);
  }

  @Override
  public String getUserProfileURL() throws ServerOperationException {
    return serverRequestExecutor.getServerRequestURL("/profile");
  }
  
  @Override
  public void pingNotificationsClient() throws Exception {
    // A POST with no body under the CONNECT operation type. Its response is discarded, so only
    // exceptions signal a problem.
    serverRequestExecutor.getRequestResponse(serverRequestExecutor.getServerRequestURL("/api/notifications/ping"), ConnectionType.POST, null, null, OperationType.CONNECT);
  }
  
  @Override
  public String getMe() throws Exception {
    // Returns the raw body of /api/me, read synchronously under CONNECT.
    return serverRequestExecutor.getRequestResponse(serverRequestExecutor.getServerRequestURL("/api/me"), ConnectionType.GET, null, null, OperationType.CONNECT);
  }
  
  public GetChangesOperationHandler getGetChangesOperationsHandler() {
    return getChangesOperationsHandler;
  }

  @Override
  public Optional<String> getConnectionServerUrl() {
    // Delegates to the authentication manager without caching the result.
    return serverAuthenticationManager.getServerUrlInUse();
  }

  @Override
  public Optional<String> getUserId() {
    // Returns the user's id, or empty when the authentication manager has no user.
    Optional<User> user = serverAuthenticationManager.getUser();
    if (user.isPresent()) {
      return Optional.of(user.get().getUserId());
    }
    return Optional.empty();
  }
  
  @Override
  public void openReview(String taskID) {
    // Runs synchronously on the caller's thread. The POST carries an empty string body, and its
    // response is not read. Any failure is only logged, so callers cannot tell whether the review
    // reopened.
    HttpURLConnection con = null;
    try {
      con = serverRequestExecutor.openConnection(
          serverRequestExecutor.getServerRequestURL("/api/review/tasks/" + taskID + "/reopenReview"), 
          ConnectionType.POST, 
          new StringEntity(""),
          null,
          null);
    } catch (Exception e) {
      LOGGER.error(e.getMessage(), e);
    } finally {
      if (con != null) {
        con.disconnect();
      }
     }
  }
  
  @Override
  public void closeReview(String taskID) {
    // Same pattern as openReview, using the closeReview endpoint. Failures are logged, not thrown.
    HttpURLConnection con = null;
    try {
      con = serverRequestExecutor.openConnection(
          serverRequestExecutor.getServerRequestURL("/api/review/tasks/" + taskID + "/closeReview"), 
          ConnectionType.POST, 
          new StringEntity(""),
          null,
          null);
    } catch (Exception e) {
      LOGGER.error(e.getMessage(), e);
    } finally {
      if (con != null) {
        con.disconnect();
      }
    }
  }
  
  @Override
  public void markAsIntegrated(String taskID) {
    // Same pattern as openReview, posting to markLegacyTaskAsIntegrated. Failures are only logged.
    HttpURLConnection con = null;
    try {
      con = serverRequestExecutor.openConnection(
          serverRequestExecutor.getServerRequestURL("/api/review/tasks/" + taskID + "/markLegacyTaskAsIntegrated"), 
          ConnectionType.POST, 
          new StringEntity(""),
          null,
          null);
    } catch (Exception e) {
      LOGGER.error(e.getMessage(), e);
    } finally {
      if (con != null) {
        con.disconnect();
      }
    }
  }
}
