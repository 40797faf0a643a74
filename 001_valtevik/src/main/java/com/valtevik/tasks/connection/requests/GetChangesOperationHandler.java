package com.valtevik.tasks.connection.requests;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.valtevik.connection.ServerRequestHandlerUtil;
import com.valtevik.connection.operation.OperationType;
import com.valtevik.connection.operation.exception.ServerOperationException;
import com.valtevik.connection.operation.exception.ServerRequestException;
import com.valtevik.connection.operation.listener.MergeTaskRequestListener;
import com.valtevik.tasks.ReviewContributeTasksPluginExtension;
import com.valtevik.tasks.connection.TasksActivityInformation;
import com.valtevik.tasks.connection.TasksActivityUtil;
import com.valtevik.tasks.connection.datamapping.TaskDetails;
import com.valtevik.tasks.connection.getchanges.CannotCreateExternalResourceException;
import com.valtevik.tasks.connection.getchanges.GetChangesHandlerUtil;
import com.valtevik.tasks.connection.getchanges.GetChangesOperationException;
import com.valtevik.tasks.connection.getchanges.ReadOnlyFileCannotBeUpdatedException;
import com.valtevik.tasks.options.OptionsUtils;
import com.valtevik.tasks.packager.PackagerProgressUpdater;
import com.valtevik.tasks.packager.TaskPackager;
import com.valtevik.tasks.packager.TaskPackagerException;
import com.valtevik.tasks.packager.TaskPackagerUtil;
import com.valtevik.tasks.view.ChooseLocalBaseDialog;
import com.valtevik.ui.MessagesProvider;
import com.valtevik.ui.ReadOnlyFilesThatCannotBeUpdatedDialog;
import com.valtevik.ui.UserInteractionHelper;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.basic.io.FileSystemUtil;
import ro.sync.basic.util.URLUtil;
import ro.sync.diff.merge.api.MergeFilesException;
import ro.sync.diff.merge.api.MergedFileState;
import ro.sync.exml.workspace.api.standalone.DiffAndMergeTools;

public class GetChangesOperationHandler {
  /**
   * Logger for reporting.
   */
  private static final Logger log = LoggerFactory.getLogger(GetChangesOperationHandler.class);
  
  
  /**
   * Allows the stopping of the thread that downloads the tasks.
   */
  final Thread[] mergeTaskThread = new Thread[1];

  /**
   * The prefix used to create the download directory.
   */
  private static final String DOWNLOAD_DIR_NAME_PREFIX = "download";

  /**
   * Serialization/deserialization support.
   */
  private final ObjectMapper mapper = new ObjectMapper();
  
  /**
   * Merge tool required in order to merge the remote changes with the local resources.
   */
  protected DiffAndMergeTools mergeTool;

  /**
   * Handles the connections with the server.
   */
  private ServerRequestExecutor serverRequestExecutor;
  
  /**
   * Constructor.
   * 
   * @param mergeTool
   * @param serverRequestExecutor
   */
  public GetChangesOperationHandler(DiffAndMergeTools mergeTool, ServerRequestExecutor serverRequestExecutor) {
    this.mergeTool = mergeTool;
    this.serverRequestExecutor = serverRequestExecutor;
  }

  /**
   * Do a synchronization operation with server.
   *
   * @param taskID   The id of the task to sync.
   * @param mergeTaskRequestListener  The sync listener.
   */
  public void getChanges(String taskID, MergeTaskRequestListener mergeTaskRequestListener) {
    // Perform the get changes in a separate thread, with cancel support.
    mergeTaskThread[0] = new Thread () {
      @Override
      public void run() {
        mergeTaskRequestListener.beforeRequestStarted();
        // One-element array so the anonymous packaging callbacks can set the flag. It is true only
        // when a failure was already reported. The outer finally then calls requestEnded only in
        // that case, because on the normal path packagingDone or packageFailed calls it.
        final boolean[] exceptionEncountered = new boolean[1];
        try {
          // Create a temporary directory to store the files received from server / unzip them.
          File downloadDir = createDownloadDirectory();

          // Zip files of the task.
          File originalZip = getTaskZipFile(mergeTaskRequestListener, downloadDir, "original.zip");
          File modifiedZip = getTaskZipFile(mergeTaskRequestListener, downloadDir, "modified.zip");
          // The zip files are created empty before anything is downloaded. If cancel() interrupted
          // this thread meanwhile, the download is skipped and the directory is removed.
          boolean isDownloadCanceled = Thread.currentThread().isInterrupted();

          if (!isDownloadCanceled) {
            // Both zips are written here. The details come from the server, and may be null if the
            // server sent none.
            final TaskDetails taskDetails = download(taskID, originalZip, modifiedZip, mergeTaskRequestListener);
            
            // Both files were created before the download, so this mainly confirms that they were
            // not removed. When they are missing or the server sent no details, the task details
            // are reported as unobtainable.
            if (taskDetails != null && originalZip.exists() && modifiedZip.exists()) {
              File originalTaskDir = extractTaskFiles(downloadDir, originalZip, "original");
              final File modifiedTaskDir = extractTaskFiles(downloadDir, modifiedZip, "modified");
              
              // Interruption is checked again after unzipping, because extraction can take long
              // and cancel() may run in between.
              isDownloadCanceled = Thread.currentThread().isInterrupted();

              if (!isDownloadCanceled) {
                // Determine what is the local base for the task.
                mergeTaskRequestListener.updateProgressStatus(MessagesProvider.getInstance().getMessage("detecting_tasks_local_files"));
                final String taskActivityId = TasksActivityUtil.getTaskActivityInfoId(taskID);
                // A local base stored in the options takes precedence over the one in the task
                // details. The result is empty when neither exists.
                final Optional<String> knownLocalBase = getKnownLocalBase(
                    taskActivityId,
                    taskDetails);
                // This may open a folder chooser on this worker thread. If the user cancels it, a
                // ServerOperationException is thrown and handled by the outer catch.
                final String localBaseURLString = determineLocalBaseUrl(
                    taskDetails,
                    knownLocalBase, mergeTaskRequestListener);

                // Entry points become the review files. Every other file in the original zip
                // becomes a context file, both resolved against the same local base.
                final Set<URL> reviewFiles = getTaskReviewFiles(taskDetails, localBaseURLString);
                Set<URL> contextFiles = getOtherFilesThanReviewFiles(taskDetails.getEntryPoints(), originalTaskDir, localBaseURLString);

                // Package the task, and then launch the merge operation.
                TaskPackager.packageTask(taskDetails.getTitle(), reviewFiles, contextFiles, localBaseURLString,
                    new PackagerProgressUpdater() {
                      // Progress from the packager is forwarded unchanged to the request listener.
                      @Override
                      public void updateProgressStatus(String statusDescription) {
                        mergeTaskRequestListener.updateProgressStatus(statusDescription);
                      }

                      @Override
                      public void packagingDone(File personalTaskDr, URL personalTaskURL) {
                        if (log.isDebugEnabled()) {
                          log.debug("----- Packaging done -------");
                        }
                        boolean mergeFailed = false;
                        try {
                          // See if the packaging was canceled.
                          if (!isCanceled()) {
                            // See if mergeTaskThread was not changed
                              if (mergeTaskThread[0] != null && !mergeTaskThread[0].isInterrupted()) {
                                boolean changesApplied = false;
                                try {
                                  // Returns false when the merge window was closed without a
                                  // result or the thread was interrupted. In that case the options
                                  // are not updated and mergeOperationEnded is not sent.
                                  changesApplied = openMergeApplicationAndApplyChanges(
                                      originalTaskDir, modifiedTaskDir,
                                      personalTaskDr, mergeTaskRequestListener, localBaseURLString);
                                } catch (MergeFilesException e) {
                                  mergeFailed = true;
                                  mergeTaskRequestListener.requestFailed(new ServerOperationException(OperationType.GET_CHANGES, e));
                                } finally {
                                  // This runs in finally, but changesApplied stays false when the
                                  // merge threw an exception. So the options are only updated
                                  // after a completed merge.
                                  if (changesApplied) {
                                    updateTaskInfoInOptions(
                                        taskActivityId,
                                        taskDetails, localBaseURLString);
                                    mergeTaskRequestListener.mergeOperationEnded();
                                  }
                                }
                              }
                            
                          }
                        } finally {
                          // Delete temporary packages.
                          if (personalTaskDr != null) {
                            // Both temporary trees are removed on every outcome of packagingDone,
                            // including cancel and merge failure.
                            FileSystemUtil.deleteRecursivelly(personalTaskDr);
                          }

                          if (downloadDir != null) {
                            FileSystemUtil.deleteRecursivelly(downloadDir);
                          }

                          // This is the single requestEnded call for the packaging-done path. The
                          // outer finally does not repeat it because exceptionEncountered is still
                          // false here; a merge failure is told by mergeFailed.
                          mergeTaskRequestListener.requestEnded(Thread.currentThread().isInterrupted(), mergeFailed);
                        }
                      }

                      @Override
                      public void cannotPackageFileWarn(URL fileAbsoluteURL) {
                        if (log.isDebugEnabled()) {
                          log.debug(MessageFormat.format(MessagesProvider.getInstance().getMessage("cannot_package_file"),URLUtil.getDescription(fileAbsoluteURL)));
                        }
                      }

                      @Override
                      public void packageFailed(TaskPackagerException taskPackagerException) {
                        // The flag is set before requestEnded so the listener is told the request
                        // ended with an error.
                        exceptionEncountered[0] = true;
                        mergeTaskRequestListener.requestFailed(new ServerOperationException(OperationType.GET_CHANGES, taskPackagerException.getMessage(), taskPackagerException, -1));
                        mergeTaskRequestListener.requestEnded(Thread.currentThread().isInterrupted(), exceptionEncountered[0]);
                      }
                    }, OperationType.GET_CHANGES);
              } else {
                // Delete the downloaded files.
                FileSystemUtil.deleteRecursivelly(downloadDir);
              }
            } else {
              exceptionEncountered[0] = true;
              FileSystemUtil.deleteRecursivelly(downloadDir);
              mergeTaskRequestListener.requestFailed(
                  new ServerOperationException(
                      OperationType.GET_CHANGES, 
                      MessagesProvider.getInstance().getMessage("exception_task_details_cannot_be_obtained_from_the_server")));
            }
          } else {
            // Delete the downloaded files.
            FileSystemUtil.deleteRecursivelly(downloadDir);
          }
          
        } catch (IOException e) {
          exceptionEncountered[0] = true;
          mergeTaskRequestListener.requestFailed(new ServerOperationException(OperationType.GET_CHANGES, e));
        } catch (ServerRequestException e) {
          exceptionEncountered[0] = true;
          mergeTaskRequestListener.requestFailed(e);
        } finally {
          // requestEnded is called only for failures reported here, outside the packager callbacks.
          // Successful and cancelled paths end through the packager callbacks or end silently.
          if(exceptionEncountered[0]) {
            mergeTaskRequestListener.requestEnded(Thread.currentThread().isInterrupted(), exceptionEncountered[0]);
          }
        }
      }
    };
    mergeTaskThread[0].start(); 
  }

  /**
   * Obtains the files from the task that are not review files.
   *  
   * @param reviewFilesRelPaths  The relative paths of the review files.
   * @param directory            The task directory.
   * @param localBaseURLString   The local base URL.
   * 
   * @return The list of non review files.
   * 
   * @throws MalformedURLException
   */
  public static Set<URL> getOtherFilesThanReviewFiles(Set<String> reviewFilesRelPaths, File directory,
      String localBaseURLString) throws MalformedURLException {
    Set<URL> context = new HashSet<>();
    List<File> originalTaskFiles = new ArrayList<>();
    // Lists the extracted files of the original task recursively, skipping directories.
    FileSystemUtil.listRecursively(new File[] {directory}, false, null, originalTaskFiles);
    for (File originalFile : originalTaskFiles) {
      // This relative path is compared as-is with the entry points from the task details. For
      // example, "topics/a.dita" under the directory matches the entry point "topics/a.dita", and
      // that file is then excluded from the context set.
      String originalFileRelPath = URLUtil.getRelativeLocation(directory.toURI().toURL(), originalFile.toURI().toURL());
      if(! reviewFilesRelPaths.contains(originalFileRelPath)) {
        // When the relative path is null, getURLFor returns null, and that null is added to the
        // set.
        context.add(getURLFor(localBaseURLString, originalFileRelPath));
      }
    }
    return context;
  }
  
  /**
   * @param taskDetails          The task details.
   * @param localBaseURLString   The local base URL.
   * 
   * @return The generated set of review files.
   * 
   * @throws MalformedURLException
   */
  private Set<URL> getTaskReviewFiles(TaskDetails taskDetails, String localBaseURLString)
      throws MalformedURLException {
    //Determine all entry-points 
    LinkedHashSet<URL> reviewFiles = new LinkedHashSet<URL>();
    
    final Set<String> entryPoints = taskDetails.getEntryPoints();
    for (String entryPointRelPath : entryPoints) {
      // A LinkedHashSet keeps the entry points in the order given by the task details and drops
      // duplicate URLs.
      reviewFiles.add(getURLFor(localBaseURLString, entryPointRelPath));
    }
    
    return reviewFiles;
  }
  
  /**
   * Gets the known local base from options or from the task details. The result might be empty.
   * 
   * @param taskActivityId Task operation identifier (projectId+taskId).
   * @param taskDetails The task details.
   * 
   * @return The possible last used local base.
   */
  private Optional<String> getKnownLocalBase(String taskActivityId, TaskDetails taskDetails) {
    // If this operation is not the first merge operation then there should be a local base specified in the options.
    String localBaseURLFromOptions = null;
    final TasksActivityInformation tasksActivities = OptionsUtils.getLastTasksActivityFromOptions();
    if (tasksActivities != null) {
      TasksActivityInformation.TaskActivityInfo taskActivity = tasksActivities.getTaskActivity(taskActivityId);
      // No stored activity for this task id counts the same as no stored local base.
      localBaseURLFromOptions = taskActivity == null ? null :taskActivity.getLocalBaseURL();
    }
    
    return Optional.ofNullable(
        localBaseURLFromOptions != null 
            ? localBaseURLFromOptions : taskDetails.getLocalBaseURL()
    );
  }
  
  /**
   * Extracts the downloaded task files.
   *  
   * @param downloadDir     The download directory.
   * @param taskZipFile     The task zip file.
   * @param extractDirName  The name of the extraction directory.
   * 
   * @return The directory in which the task files were extracted.
   * 
   * @throws IOException
   */
  private File extractTaskFiles(File downloadDir, File taskZipFile, String extractDirName)
      throws IOException {
    File extractDir = new File(downloadDir, extractDirName);
    // The result of mkdir is ignored. If the folder already exists, unzip writes into it.
    extractDir.mkdir();
    FileSystemUtil.unzip(taskZipFile, extractDir, null);
    return extractDir;
  }
  
  /**
   * Gets the zip file of the task. 
   * 
   * @param mergeTaskRequestListener The task merge listener.
   * @param downloadDir              Download directory.
   * @param zipFileName              The name of the zip file.
   * 
   * @return The zip file where the task will be downloaded.
   * 
   * @throws IOException
   */
  private File getTaskZipFile(MergeTaskRequestListener mergeTaskRequestListener, File downloadDir, String zipFileName) throws IOException {
    File zipFile = new File(downloadDir, zipFileName);
    // When the file cannot be created, a failure is reported to the listener, but the same File is
    // still returned and the operation continues.
    boolean fileCreated = zipFile.createNewFile();
    if (!fileCreated) {
      log.error("Could not create the file: " + zipFile.getAbsolutePath());
      mergeTaskRequestListener.requestFailed(new ServerOperationException(OperationType.GET_CHANGES, MessagesProvider.getInstance().getMessage("cannot_create_download_directory")));
    }
    return zipFile;
  }

  /**
   * Creates the directory to download the task into.
   * 
   * @return The created directory.
   * 
   * @throws ServerOperationException
   */
  private File createDownloadDirectory() throws ServerOperationException {
    File downloadDir = new File(
        ServerRequestHandlerUtil.getTasksSourcesTempDir(OperationType.GET_CHANGES),
        generateTemporaryDownloadDirName());
    // mkdirs returns false if the directory already exists, so a name collision is treated as a
    // failure. That is why a generated unique name is used.
    boolean directoryCreated = downloadDir.mkdirs();
    if (!directoryCreated) {
      log.error("Could not create the file: " + downloadDir.getAbsolutePath());
      throw new ServerOperationException(OperationType.GET_CHANGES, MessagesProvider.getInstance().getMessage("cannot_create_download_directory"));
    } else {
      // Java removes a directory on exit only if it is empty. The explicit recursive deletes are
      // what actually clean the contents.
      downloadDir.deleteOnExit();
    }
    return downloadDir;
  }

  /**
   * Determine the URL of a task file relative to the task local base.
   * 
   * @param localBaseURLString   The task local base.
   * @param relPath              The relative path of the file from the task base folder.
   * 
   * @return The new URL of the file
   * 
   * @throws MalformedURLException
   */
  private static URL getURLFor(String localBaseURLString, String relPath)
      throws MalformedURLException {
    // A null relative path gives a null URL instead of an exception. Callers may therefore receive
    // null entries.
    final String taskResourceAbsoluteURL = relPath == null ? null : TaskPackagerUtil.getTaskResourceAbsoluteURL(localBaseURLString, relPath);
    
    return  taskResourceAbsoluteURL == null ? null: new URL(taskResourceAbsoluteURL);
  }
  
  /**
   * @return The name of the temporary directory where the task files will be downloaded.
   */
  private String generateTemporaryDownloadDirName() {
    return ServerRequestHandlerUtil.generateTemporaryDirName(DOWNLOAD_DIR_NAME_PREFIX);
  }

  /**
   * Downloads the task from the server.
   * 
   * @param id                          The ID of the task.
   * @param originalZip                 The zip file where the original version of the task will be stored.
   * @param modifiedZip                 The zip file where the modified version of the task will be stored.
   * @param mergeTaskRequestListener    The listener of the merge operation.
   * 
   * @return Information about the task.
   * 
   * @throws ServerRequestException
   */
  public TaskDetails download(
      String id, 
      File originalZip, 
      File modifiedZip,
      MergeTaskRequestListener mergeTaskRequestListener) throws ServerRequestException {
    TaskDetails taskDetails = null;
    try {
      if (mergeTaskRequestListener != null) {
        mergeTaskRequestListener.updateProgressStatus(MessagesProvider.getInstance().getMessage("downoad_original_task"));
      }
      taskDetails = downloadTaskDetailsAndOriginalTask(
          id, OperationType.GET_CHANGES,
          originalZip);

      if (mergeTaskRequestListener != null) {
        mergeTaskRequestListener.updateProgressStatus(MessagesProvider.getInstance().getMessage("downoad_modified_task"));
      }
      // The modified version is always fetched from the zip endpoint. Only the original version
      // has a fallback endpoint for older servers.
      HttpURLConnection con = openConnectionToServer("/api/review/tasks/" + id + "/download/modified/modified.zip");
      try {
        // The creation-time header is read before the body is consumed, and it becomes the
        // download time later stored as the last merge time.
        setDownloadTimeInaskDetails(taskDetails, con);
        copyAndCleanUpStreams(con.getInputStream(), modifiedZip);
      } finally {
        con.disconnect();
      }
    } catch (IOException e) {
      throw new ServerOperationException(OperationType.GET_CHANGES, e);
    }
    
    return taskDetails;
  }

  /**
   * Sets the task download time in the task details.
   * 
   * @param taskDetails Task details.
   * @param con The connection to server.
   */
  private void setDownloadTimeInaskDetails(TaskDetails taskDetails, HttpURLConnection con) {
    if (taskDetails != null) {
      // The header holds a number of milliseconds as text. If it is missing or not a number, the
      // download time is left unchanged.
      String downloadTime = con.getHeaderField("creation-time");
      if (downloadTime != null) {
        try {
          taskDetails.setDownloadTime(Long.parseLong(downloadTime));
        } catch (NumberFormatException e) {
        }
      }
    }
  }
  
  /**
   * Opens the connection to get the contents of the task (original / modified).
   * 
   * @param dowenloadUrl    The URL.
   * @return The open connection.
   * @throws ServerRequestException
   */
  private HttpURLConnection openConnectionToServer(String dowenloadUrl) throws ServerRequestException {
    HttpURLConnection con = null;
    try {
      con = serverRequestExecutor.openConnection(serverRequestExecutor.getServerRequestURL(dowenloadUrl), ConnectionType.GET, null, null,  OperationType.GET_CHANGES);
    } catch (ServerOperationException e) {
      // Only ServerOperationException gets the user-facing detail. Other request exceptions are
      // rethrown untouched.
      e.setExceptionDetails(MessagesProvider.getInstance().getMessage("cannot_download_task"));
      throw e;
    } catch (ServerRequestException e) {
      throw e;
    }
    
    return con;
  }

  /**
   * Cancel the synchronization task.
   */
  public void cancel() {
    // The slot is set to null after the interrupt, so a second cancel() does nothing.
    // packagingDone also reads a null slot as a cancel.
    if (mergeTaskThread[0] != null && !mergeTaskThread[0].isInterrupted()) {
      mergeTaskThread[0].interrupt();
      mergeTaskThread[0] = null;
    }
  }

  /**
   * Determines the URL that will be used as a local base for the task. It might be
   * specified in the options or asked to the user.
   * 
   * @param taskDetails                The task details.
   * @param originalLocalBaseURL       The original (last known) local base URL for this task. Might be empty.
   * @param mergeTaskRequestListener   The listener of the get changes task.
   * 
   * @return The local base URL.
   * 
   * @throws ServerOperationException
   */
  public String determineLocalBaseUrl(
		  	TaskDetails taskDetails, 
		  	Optional<String> originalLocalBaseURL, 
		  	MergeTaskRequestListener mergeTaskRequestListener) throws ServerOperationException {
    String localBaseURLString;
    // No known local base: if any entry point is not a relative path, the base stays null and the
    // task is treated as remote. The user is asked for a folder only when every entry point is
    // relative.
    if (!originalLocalBaseURL.isPresent()) {
      // No local base known.
      // See if all entry points are relative paths.
      localBaseURLString = null;
      if (allEntryPointsAreRelative(taskDetails)) {
        // The entry points are relative paths but there is no local base available.
        // We need to direct them to a local base.
        localBaseURLString = getNewLocalBaseUrlImposedByUser(
            mergeTaskRequestListener,
            MessagesProvider.getInstance().getMessage("choose_task_local_folder"), null);
      }
    } else {
      // The collected local base
      localBaseURLString = originalLocalBaseURL.get();
      
      // Only file: URLs are checked for existence. Other schemes are used as they are.
      if(localBaseURLString.startsWith("file:")) {
        // The local base is a file URL.
        
        // Check if the LocalBase folder exists.
        File localBaseFolder = null;
        try {
	        localBaseFolder = URLUtil.getCanonicalFileFromFileUrl(new URL(localBaseURLString));
        } catch (MalformedURLException ex) {
        	log.error(ex.getMessage(), ex);
        }
        
        // A malformed URL leaves localBaseFolder null and is handled like a missing folder, so the
        // user is asked to choose a replacement.
        if(localBaseFolder == null || !localBaseFolder.isDirectory()) {
          // Print an error message that the known local base cannot be found.
          mergeTaskRequestListener.presentWarning(
              new ServerOperationException(
                  OperationType.GET_CHANGES, 
                  MessagesProvider.getInstance()
                    .getMessage("original_task_folder_not_found")
                      + ":\"" + URLUtil.getDescription(localBaseURLString) + "\""));
          // Ask for another one (used as a replacement).
          localBaseURLString = getNewLocalBaseUrlImposedByUser(
              mergeTaskRequestListener,
              MessagesProvider.getInstance().getMessage("original_task_folder_not_found")
                + ":\n" + URLUtil.getDescription(localBaseURLString) + "\n\n"
                + MessagesProvider.getInstance().getMessage("choose_new_task_folder"),
                  MessagesProvider.getInstance().getMessage("original_task_folder_not_found"));
        }
      }
    }

    return localBaseURLString;
  }

  /**
   * Determines if all the given entry points are relative.
   * 
   * @param taskDetails The task details.
   * 
   * @return <code>true</code> if all entry points are relative.
   */
  private boolean allEntryPointsAreRelative(TaskDetails taskDetails) {
    boolean allEntryPointsAreRelative = true;
    final Set<String> entryPoints = taskDetails.getEntryPoints();
    for (String entryPoint : entryPoints) {
      // Stops at the first entry point that is not definitely relative. An empty set of entry
      // points counts as all relative.
      if (!URLUtil.isDefinitelyRelativePath(entryPoint)) {
        allEntryPointsAreRelative = false;
        break;
      }
    }
    return allEntryPointsAreRelative;
  }

  /**
   * Presents a dialog where the user must choose another local base.
   * 
   * @param mergeTaskRequestListener   Gets the task status during the merge operation.
   * @param messageToDisplay           The message displayed in the dialog.
   * @param cancelMessage              The report message in case the user cancels the folder selection.
   * 
   * @return The chosen local base URL.
   *  
   * @throws ServerOperationException
   */
  protected String getNewLocalBaseUrlImposedByUser(
      MergeTaskRequestListener mergeTaskRequestListener,
      String messageToDisplay,
     String cancelMessage) throws ServerOperationException {
    String localBaseURLString = new ChooseLocalBaseDialog(messageToDisplay).showDialog();

    // A null result means the chooser was cancelled. The operation is aborted with cancelMessage,
    // which is null for a first-time choice.
    if(localBaseURLString == null) {
      // User did not specify a local base.
      throw new ServerOperationException(OperationType.GET_CHANGES, cancelMessage);
    }
    return localBaseURLString;
  }

  /**
   * Downloads the details and the original version of a task. 
   * 
   * @param taskId           The ID of the task.
   * @param operationType    The type of the operation.
   * @param originalZip      The zip file where the original version of the task will be stored.
   */
  private TaskDetails downloadTaskDetailsAndOriginalTask(
                              String taskId, 
                              OperationType operationType,
                              File originalZip) throws ServerRequestException, IOException {
    TaskDetails taskDetails = null;
    boolean tryWithOldRequest = false;
    try{
      String url = serverRequestExecutor.getServerRequestURL("/api/review/tasks/" + taskId + "/download/original/details");
      String result = serverRequestExecutor.getRequestResponse(url, ConnectionType.GET, null, null, operationType);
      if (result != null) {
        taskDetails = mapper.readValue(result, TaskDetails.class);
      }
    }catch(ServerOperationException e) {
        // Any status other than 404 is a real failure. A 404 means the server lacks the separate
        // details request, so the older combined request is tried.
        if (e.getHttpResponseCode() != HttpURLConnection.HTTP_NOT_FOUND) {
          throw e;
        }
        else {
          taskDetails = null;
          tryWithOldRequest = true; 
        }
    }
    
    // The older request returns the zip in the body and the details as JSON in the "task-details"
    // header. The newer one returns only the zip.
    String downloadUrl = tryWithOldRequest ? "/download/original" : "/download/original/zip";
    HttpURLConnection con = openConnectionToServer("/api/review/tasks/" + taskId + downloadUrl);
    if (con != null) {
      try {
        if (tryWithOldRequest) {
          // The details request is not supported,
          // obtain the task details from the header.
          String details = con.getHeaderField("task-details");
          taskDetails = details == null ? null : mapper.readValue(details, TaskDetails.class);
        }
        copyAndCleanUpStreams(con.getInputStream(), originalZip);
      } finally {
        con.disconnect();
      }
    }
    return taskDetails;
  }
  
  /**
   * Copies the contents from the given input stream into the given file. There is no need to close
   * the given stream after the routine returns.
   * 
   * Closes both input and output streams afterwards.
   * 
   * @param in          The input stream.
   * @param outputFile  The destination file.
   */
  private void copyAndCleanUpStreams(InputStream in, File outputFile) throws IOException {
    try {
      // The output is closed before the input. The first error, from the copy or from closing, is
      // the one rethrown. A failure to close the input is only logged.
      OutputStream out = new BufferedOutputStream(new FileOutputStream(outputFile));
  
      IOException ioError = null;
      try {
        IOUtils.copy(in, out);
      } catch (IOException e) {
        ioError = e;
      } finally {
        try {
          out.close();
        } catch (IOException e) {
          if (ioError == null) {
            ioError = e;
          }
        }
  
        if (ioError != null) {
          throw ioError;
        }
      }
    } finally {
      try {
        in.close();
      } catch (IOException e) {
        if (log.isDebugEnabled()) {
          log.debug("Cannot close input stream:", e);
        }
      }
    }
  }
  
  /**
   * Opens the merge application and performs the merge operations.
   * 
   * @param originalTaskDir           Directory with the original version of the task sources.
   * @param modifiedTaskDir           Directory with the modified version of the task sources.
   * @param personalTaskDir           Directory with the personal version of the task sources.
   * @param mergeTaskRequestListener  The listener of the merge operation. 
   * @param localBaseURL   					  The task local base URL.
   * 
   * @return <code>true</code> if the changes were applied successfully.
   * 
   * @throws MergeFilesException
   */
  private boolean openMergeApplicationAndApplyChanges(File originalTaskDir, File modifiedTaskDir, File personalTaskDir, MergeTaskRequestListener mergeTaskRequestListener, String localBaseURL)
      throws MergeFilesException {
    boolean changesApplied = false;
    mergeTaskRequestListener.mergeApplicationWillStart();
    // When the personal directory is empty, it is used as the base as well as the local side. See
    // getBaseDirForMerge.
    List<MergedFileState> states = mergeTool.openMergeApplication(getBaseDirForMerge(originalTaskDir, personalTaskDir), personalTaskDir, modifiedTaskDir, getMergeToolOptions(localBaseURL));
    // A null result means the merge window produced nothing to apply, for example when it was
    // cancelled. Interruption also skips applying changes.
    if (states != null && !Thread.currentThread().isInterrupted()) {
      mergeTaskRequestListener.mergeOperationWillStart();
      mergeChanges(states, personalTaskDir, mergeTaskRequestListener, localBaseURL);
      changesApplied = true;
    }
   
    return changesApplied;
  }
  
  /**
   * Applies the given changes.
   * 
   * @param states                     The states of the merged files.
   * @param personalTaskDir            The directory that contains the downloaded (temporary) task.
   * @param mergeTaskRequestListener   The listener of the task operation.
   * @param localBaseURL               The task local base.
   * 
   * @throws MergeFilesException
   */
  private void mergeChanges(List<MergedFileState> states, File personalTaskDir, MergeTaskRequestListener mergeTaskRequestListener, String localBaseURL) throws MergeFilesException {
    boolean openAffectedFiles = shouldOpenMergedFiles();
    List<File> unsavedExternalResources = new ArrayList<File>(0);
    List<MergedFileState> readOnlyFilesMergedStates = new ArrayList<MergedFileState>(0);
    List<File> readOnlyFilesThatCouldBeUpdated = new ArrayList<File>(0);
    boolean externalResourcesUpdated = false;
    URL personalTaskDirUrl = null;
    try {
      // A File always converts to a file: URL, so this exception is only rethrown as a merge
      // failure.
      personalTaskDirUrl = personalTaskDir.toURI().toURL();
    } catch (MalformedURLException e1) {
      // Cannot happen
      throw new MergeFilesException(e1.getMessage());
    }
    for (MergedFileState state : states) {
      File affectedFile = state.getFile();
      try {
        // Each merged file is mapped back to the local base through its path relative to the
        // personal task copy. For example, "<personal>/topics/a.dita" maps to
        // "<localBase>/topics/a.dita".
        String relativeLocation = URLUtil.getRelativeLocation(personalTaskDirUrl, affectedFile.toURI().toURL());
        URL originalFileURL = getURLFor(localBaseURL, relativeLocation);
        try {
          // Files on a local drive are written directly and may be opened in the editor. Other
          // URLs go through the external-resource path.
          if (URLUtil.isFromLocalDrive(originalFileURL)) {
            boolean openFile = GetChangesHandlerUtil.applyChangesToFile(state, affectedFile, originalFileURL);
            if(openAffectedFiles && openFile) {
              ReviewContributeTasksPluginExtension.getPluginWorkspaceAccess().open(originalFileURL);
            }
          }
          else {
            externalResourcesUpdated |= GetChangesHandlerUtil.applyChangesToExternalResource(state, affectedFile, originalFileURL);
          }
        }
        catch (CannotCreateExternalResourceException e) {
          // These files are offered later for saving into a folder chosen by the user.
          unsavedExternalResources.add(affectedFile);
        }
        catch (GetChangesOperationException e) {
          presentGetChangesOperationWarning(mergeTaskRequestListener, e.getMessage(), (Exception)e.getCause());
        }
        catch (ReadOnlyFileCannotBeUpdatedException e) {
          // The states and the files are collected together so that a retry re-applies only these
          // states.
          readOnlyFilesMergedStates.add(state);
          readOnlyFilesThatCouldBeUpdated.add(e.getReadOnlyFile());
        }
      }
      catch (MalformedURLException e) {
        presentGetChangesOperationWarning(mergeTaskRequestListener, e.getMessage(), (Exception)e.getCause());
      }
    }
    
    if(!readOnlyFilesThatCouldBeUpdated.isEmpty()) {
      // The progress window is closed before the modal dialog appears.
      mergeTaskRequestListener.closeProgress();
      
      boolean shouldRetry = shouldRetryToUpdateReadOnlyFiles(readOnlyFilesThatCouldBeUpdated);
      if(shouldRetry) {
        // The retry runs the same method on the read-only subset only. It can ask again as long as
        // the user keeps choosing to retry and files stay read-only.
        mergeChanges(readOnlyFilesMergedStates, personalTaskDir, mergeTaskRequestListener, localBaseURL);
      }
    }
    
    // The summary and save prompt for external resources are shown only when something external
    // was handled.
    if(externalResourcesUpdated || !unsavedExternalResources.isEmpty()) {
      mergeTaskRequestListener.closeProgress();
      externalResourcesUpdateFinished(unsavedExternalResources, personalTaskDir, openAffectedFiles);
    }
  }
  
  /**
   * Shows the read-only files that couldn't be updated and asks the user to try again or not.
   * 
   * @param readOnlyFiles  The read-only files.
   * @return <code>true</code> if the user wants to try again.
   */
  private boolean shouldRetryToUpdateReadOnlyFiles(List<File> readOnlyFiles) {
    ReadOnlyFilesThatCannotBeUpdatedDialog dialog = new ReadOnlyFilesThatCannotBeUpdatedDialog();
    return dialog.showDialog(readOnlyFiles);
  }
  
  /**
   * Called after the external resources were updated. Informs the user or offers to save
   * the external resources that could not be saved in a chosen directory.
   * 
   * @param unsavedExternalResources The external resources that could not be saved.
   * @param baseDir                  The directory that contains the unsaved resources.
   * @param openFilesInEditor        <code>true</code> to open the saved files in the editor.
   */
  protected void externalResourcesUpdateFinished(List<File> unsavedExternalResources, File baseDir, boolean openFilesInEditor) {
    if(unsavedExternalResources.isEmpty()) {
      // All files where merged & saved successfully.
      UserInteractionHelper.showInfo(MessagesProvider.getInstance().getMessage("operation_finished"), MessagesProvider.getInstance().getMessage("external_changes_applied"));
    }
    else {
      boolean saveExtrnalResources = UserInteractionHelper.showConfirmDialog(
          MessagesProvider.getInstance().getMessage("save_new_external_resources_message"),
          MessagesProvider.getInstance().getMessage("save_new_external_resources_title"), MessagesProvider.getInstance().getMessage("choose_directory"), MessagesProvider.getInstance().getMessage("cancel"), 1);
      if(saveExtrnalResources) {
        File directory = UserInteractionHelper.chooseDirectory();
        if(directory != null) {
          for (File unsavedFile : unsavedExternalResources) {
            // A file whose path cannot be made relative to baseDir is skipped without notice.
            String relativePath = FileSystemUtil.getRelativePath(baseDir.toString(), unsavedFile.toString());
            if(relativePath != null) {
              File newFile = new File(directory, relativePath);
              try {
                // Parent folders are created first, so nested relative paths can be copied into
                // the chosen directory.
                newFile.getParentFile().mkdirs();
                newFile.createNewFile();
                FileUtils.copyFile(unsavedFile, newFile);
                if(openFilesInEditor) {
                  ReviewContributeTasksPluginExtension.getPluginWorkspaceAccess().open(newFile.toURI().toURL());
                }
              } catch (IOException e) {
                log.error(e.getMessage(), e);
              }
            }
          }
        }
      }
    }
  }
  
  /**
   * When something went wrong, presents a warning to the user.
   * 
   * @param mergeTaskRequestListener Listener for the merge operation.
   * @param message                  The warning message.
   * @param cause                    The cause of the warning.
   */
  private void presentGetChangesOperationWarning(MergeTaskRequestListener mergeTaskRequestListener, String message, Exception cause) {
    log.debug("Message presented to user: " + message);
    mergeTaskRequestListener.presentWarning(new ServerOperationException(OperationType.GET_CHANGES, message, cause, -1));
  }

  /**
   * Updates the options with information about the last sync.
   * 
   * @param taskActivityId       Project and task id (projectId-taskId).
   * @param taskDetails          Details about the task.
   * @param newLocalBaseURLString The new local base.
   */
  private void updateTaskInfoInOptions(String taskActivityId, TaskDetails taskDetails, String newLocalBaseURLString) {
    TasksActivityInformation tasksActivities = OptionsUtils.getLastTasksActivityFromOptions();
    if (tasksActivities != null) {
      TasksActivityInformation.TaskActivityInfo taskActivity = tasksActivities.getTaskActivity(taskActivityId);
      if (taskActivity == null) {
        taskActivity = new TasksActivityInformation.TaskActivityInfo(taskActivityId);
        tasksActivities.addTaskActivity(taskActivityId, taskActivity);
      }
      
      // The download time becomes the last merge time even when it was never set from the header.
      taskActivity.setLastMergedTime(taskDetails.getDownloadTime());
      
      // A null base, meaning a remote task, never overwrites a previously stored local base.
      if (newLocalBaseURLString != null) {
        taskActivity.setLocalBaseURL(newLocalBaseURLString);
      }
      OptionsUtils.saveTasksInformationInOptions(tasksActivities);
    }
  }
  
  /**
   * @return <code>true</code> if the merged files should be opened for editing after the merge finished.
   */
  private boolean shouldOpenMergedFiles() {
    Object openAffectedFilesOption = ReviewContributeTasksPluginExtension.getPluginWorkspaceAccess().getGlobalObjectProperty("open.merged.files");
    // Any value that is not a Boolean, including null, means the merged files are not opened.
    return (openAffectedFilesOption instanceof Boolean) && ((Boolean)openAffectedFilesOption).booleanValue();
  }
  
  /**
   * Gets the directory to be used as the base directory during the merge operation.
   * 
   * @param originalTaskDir     The original task directory.
   * @param personalTaskDir     The personal task directory.
   * 
   * @return The chosen option.
   */
  private File getBaseDirForMerge(File originalTaskDir, File personalTaskDir) {
    // The personal task directory can be empty if the user does not have local modified files.
    // If the personal directory is empty, it is used as the base directory.
    // Otherwise the original task directory is used as base directory.
    
    return personalTaskDir.list().length == 0 ? personalTaskDir : originalTaskDir;
  }

  /**
   * Prepares a list with options for the merge tool.
   * 
   * @param localBaseURLString The task local base URL. Can be <code>null</code> if the task is entirely remote.
   * 
   * @return The list with options.
   */
  private Map<String, String> getMergeToolOptions(String localBaseURLString) {
    Map<String, String> options = new HashMap<String, String>();
    
    options.put(
        "merge.real.directory.for.display.key", 
        // For remote files, we pass a small backslash for further processing (must not be null). 
        localBaseURLString == null ? "\\" : URLUtil.getDescription(localBaseURLString));
    options.put("merge.dialog.title.key", MessagesProvider.getInstance().getMessage("get_changes"));
    
    // Text customizations.
    // Tooltips:
    options.put("merge.filter.show_only_files_modified_by_others.tooltip", MessagesProvider.getInstance().getMessage("show_only_files_modified_by_others_tooltip"));
    options.put("merge.filter.show_only_files_modified_by_you_and_others.tooltip", MessagesProvider.getInstance().getMessage("show_only_files_modified_by_you_and_others_tooltip"));
    options.put("merge.filter.show_only_files_modified_by_you.tooltip", MessagesProvider.getInstance().getMessage("show_only_files_modified_by_you_tooltip"));
    
    // Statuses
    options.put("merge.status.added_by_you", MessagesProvider.getInstance().getMessage("task_added_by_you"));
    options.put("merge.status.added_by_others", MessagesProvider.getInstance().getMessage("task_added_by_others"));
    options.put("merge.status.deleted_by_you", MessagesProvider.getInstance().getMessage("task_deleted_by_you"));
    options.put("merge.status.deleted_by_others", MessagesProvider.getInstance().getMessage("task_deleted_by_others"));
    options.put("merge.status.deleted_by_you_and_by_others", MessagesProvider.getInstance().getMessage("task_deleted_by_you_and_by_others"));
    options.put("merge.status.deleted_by_you_and_modified_by_others", MessagesProvider.getInstance().getMessage("task_deleted_by_you_and_modified_by_others"));
    options.put("merge.status.modified_by_you", MessagesProvider.getInstance().getMessage("task_modified_by_you"));
    options.put("merge.status.modified_by_others", MessagesProvider.getInstance().getMessage("task_modified_by_others"));
    options.put("merge.status.modified_by_you_and_by_others", MessagesProvider.getInstance().getMessage("task_modified_by_you_and_by_others"));
    options.put("merge.status.modified_by_you_and_deleted_by_others", MessagesProvider.getInstance().getMessage("task_modified_by_you_and_deleted_by_others"));
    options.put("merge.status.added_by_you_and_by_others", MessagesProvider.getInstance().getMessage("task_added_by_you_and_by_others"));
    
    // Summary labels.
    options.put("merge.operation.summary.change_made_by_others_label", MessagesProvider.getInstance().getMessage("merge_operation_summary_change_made_by_others_label"));
    options.put("merge.operation.summary.your_changes_label", MessagesProvider.getInstance().getMessage("merge_operation_summary_your_changes_label"));
    
    // Diff details messages.
    options.put("merge.left.diff.panel.description", MessagesProvider.getInstance().getMessage("left_diff_panel_description"));
    options.put("merge.right.diff.panel.description", MessagesProvider.getInstance().getMessage("right_diff_panel_description"));
    
    return options;
  }
}
