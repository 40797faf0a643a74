package com.valtevik.connection;

import com.valtevik.connection.operation.exception.ServerOperationException;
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
import com.valtevik.tasks.connection.datamapping.TaskDetails;

import java.io.File;
import java.net.URL;

/**
 * API used by the Tasks Client to send requests to the Tasks Server
 * 
 */
public interface ServerRequestsHandler {
  
  /**
   * Gets the open in editor URL.
   *  
   * @param filePath      The API file path of the file to be opened in the editor.
   * @param projectId 		The project Id.
   * @param branchId  		The branch Id.
   * 
   * @return URL for opening the file in Oxygen XML editor.
   */
  String getOpenInEditorURL(String filePath, String projectId, String branchId) throws ServerOperationException;
  
  /**
   * Gets the open in browser URL.
   *  
   * @param filePath      The API file path of the file to be open in browser.
   * @param projectId 		The project Id.
   * @param branchId  		The branch Id.
   * 
   * @return URL for opening the file in browser.
   */
  String getOpenInBrowserURL(String filePath, String projectId, String branchId) throws ServerOperationException;

  /**
   * Gets the open project in browser URL.
   *  
   * @param projectId 		The project Id.
   * @param branchId  		The branch Id.
   * 
   * @return URL for opening the project in browser.
   */
  String getOpenProjectInBrowserURL(String projectId, String branchId) throws ServerOperationException;
  
  /**
   * Gets the show changes for project in browser URL.
   *  
   * @param projectId 		The project Id.
   * @param branchId  		The branch Id.
   * 
   * @return URL for a silder view in the Team Activity section.
   */
  String showChangesForProjectInBrowserURL(String projectId, String branchId) throws ServerOperationException;
  
  /**
   * Open the page of the given task in browser.
   *  
   * @param taskId 	The task ID.
   */
  void openInBrowser(String taskId)  throws ServerOperationException;
  
  /**
   * Open the activity page of the given task in browser.
   *
   * @param taskId The task ID.
   */
  void openActivityInBrowser(String taskId)  throws ServerOperationException;
  
  /**
   * @return The profile URL.
   */
  String getUserProfileURL() throws ServerOperationException;
  
  /**
	 * Connect to the server and retrieve the tasks.
	 * 
	 * @param taskId The id of the task to retrieve, <code>null</code> to retrieve all the tasks of the user.
	 * @param listener
	 *          The request listener.
	 */
  void getTasks(String taskId, RetrieveTasksRequestListener listener);

  /**
	 * Connect to the server and create a new folder.
	 * 
	 * @param projectId The project id.
	 * @param branchId The id of the branch for which the folder will be created.
   * @param parentFolderPath The parent folder path; it will be {@code null} if directly added to the root folder.
   * @param name The name of the new folder.
	 * @param listener
	 *          The request listener.
	 */
  void newFolder(String projectId, String branchId,
      String parentFolderPath, String name, NewFolderRequestListener listener);

  /**
	 * Connect to the server and retrieve the projects.
	 * 
	 * @param listener
	 *          The request listener.
	 */
  void getProjects(RetrieveProjectsRequestListener listener);

  /**
	 * Connect to the server and retrieve the files for the given project branch.
	 * 
	 * @param projectId The id of the project for which the files will be retrieved.
	 * @param branchId The id of the project branch for which the files will be retrieved.
	 * @param listener
	 *          The request listener.
	 */
  void getProjectFiles(String projectId, String branchId, RetrieveProjectFilesRequestListener listener);
  
  /**
	 * Connect to the server and retrieve the branches for the given project.
	 * 
	 * @param projectId The id of the project for which the branches will be retrieved.
	 * @param listener
	 *          The request listener.
	 */
  void getProjectBranches(String projectId, RetrieveProjectBranchesRequestListener listener);
  
  /**
	 * Connect to the server and retrieve the incomming commit status for
	 * 
	 * my latest commit that is not commited on the remote branch for the given
	 * project branch.
	 * 
	 * @param projectId The id of the project for which the incomming commit status will be retrieved.
	 * @param branchId The id of the project branch for which the incomming commit status will be retrieved.
	 * @param acceptStale Whether old status information is accepted (sent as "accept-stale").
	 * @param listener
	 *          The request listener.
	 */
  void getIncommingCommitStatus(String projectId, String branchId, boolean acceptStale, IncommingCommitStatusRequestListener listener);
  
  /**
	 * Connect to the server and retrieve the outgoing commit status.
	 *
   * 
   * Contains the commit status, the list of files with the given export options(commitMessage, folderIds, 
   * ignoreFilteredChanges, syncLocalUpdates, exportMetadataToExcel) and the metadata for the project branch 
   * with id 'id'.
   * or a BAD_REQUEST status if the given commit message is empty.
	 * 
	 * @param projectId The id of the project for which the incomming commit status will be retrieved.
	 * @param branchId The id of the project branch for which the incomming commit status will be retrieved.
	 * @param listener
	 *          The request listener.
	 */
  void getOutgoingCommitStatus(String projectId, String branchId, OutgoingCommitStatusRequestListener listener);
  
  /**
	 * Connect to the server and pull the incomming changes.
	 * 
	 * @param projectId The id of the project for which the incomming changes will be pulled.
	 * @param branchId The id of the project branch for which the  incomming changes will be pulled.
   * @param listener
	 *          The request listener.
	 */
  void pullIncommingChanges(String projectId, String branchId, PullIncommingChangesRequestListener listener);
  
  /**
	 * Connect to the server and push the outgoing changes.
	 * 
   * @param projectId The id of the project for which the outgoing changes will be pushed.
   * @param branchId The id of the project branch for which the  outgoing changes will be pushed.
   * @param commitMessage The outgoing commit message
   * @param listener
	 *          The request listener.
	 */
  void pushOutgoingChanges(String projectId, String branchId, String commitMessage, PushOutgoingChangesRequestListener listener);


  /**
	 * Cancel tasks request if in progress.
	 */
	void cancelGetTasks();
	
	/**
	 * Cancel the projects get request if in progress.
	 */
	void cancelGetProjects();
	
	/**
	 * Cancel the project files get request if in progress.
	 */
	void cancelGetProjectFiles();

	/**
	 * Connect to the server and delete the given task.
	 * 
	 * @param taskId
	 *          The id of the task to be deleted.
	 * @param listener
	 *          The request listener.
	 */
  void deleteTask(final String taskId, ServerRequestListener listener);
	
  /**
   * Connect to the server and upload the given task package.
   * 
   * @param taskPackage
   *          A zip file with the new version of the task.
   * @param taskDetails
   *          The task details(version, changes).
   * @param listener
   *          The request listener.
   * @param taskLocalBaseURL
   *          The local base URL of the task, stored for the task once the upload succeeds.
   */
  void uploadTask(File taskPackage, TaskDetails taskDetails, UploadTaskRequestListener listener, URL taskLocalBaseURL);
  	
  /**
   * Cancel the upload task package request.
   */
  void cancelUploadTask();
	
  /**
	 * Connect to the server and get the changes received events for the
	 * specified task.
	 * 
	 * @param taskId
	 *          The changes for the task specified by the taskId param.
	 * @param listener
	 *          The request listener.
	 */
	void getChanges(final String taskId, MergeTaskRequestListener listener);

	/**
	 * Cancel the get pulled changes request.
	 */
	void cancelMergeChanges();

	/**
   * @return Retrieves the content of the features.config file.
   * @throws Exception If the file content cannot be obtained.
   */
  String getFeaturesConfigFile() throws Exception;
  
  /**
   * Retrieve the current user details.
   * 
   * @return The details about the current user.
   * @throws Exception If the user details cannot be obtained.
   */
  String getMe() throws Exception;

  /**
   * Retrieves the task's link.
   * 
   * @param taskId The task ID for which the link is fetched. 
   * @return The link of the requested task.
   * @throws Exception If the task link cannot be obtained.
   */
  String getTaskLink(String taskId) throws Exception;

  /**
   * Call open review.
   * 
   * @param taskId The task ID for which open review is called. 
   */
  void openReview(String taskId);

  /**
   * Call close review.
   * 
   * @param taskId The task ID for which close review is called. 
   */
  void closeReview(String taskId);
  
  /**
   * Mark the task as integrated.
   * 
   * @param taskId The task ID to be marked as integrated. 
   */
  void markAsIntegrated(String taskId);
  
  /**
   * Upload a file in a project on the server.
   * 
   * @param projectId The project id.
   * @param branchName The branch of the workspace into which the file is to be uploaded.
   * @param filePath The path of the file to be uploaded, relative to the root folder of the workspace.
   * @param fileTitle The title of the file, may be <code>null</code>.
   * @param fileContent The file's content.
   * 
   * @return Response telling whether the upload was successful or not.
   * 
   * @throws ServerOperationException If the upload fails.
   * */
  FileUploadResponse uploadFile(String projectId, String branchName, String filePath, String fileTitle, byte[] fileContent) throws ServerOperationException;
  
  /**
   * @return The projects URL.
   */
  String getProjectsURL() throws ServerOperationException;
}
