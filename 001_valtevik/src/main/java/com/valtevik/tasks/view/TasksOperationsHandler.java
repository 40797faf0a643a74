package com.valtevik.tasks.view;

import com.valtevik.tasks.controller.LocalTaskHandler;
import com.valtevik.tasks.controller.ReferenceFilesProvider;
import com.valtevik.tasks.view.task.RemoteTask;
import com.valtevik.tasks.view.task.renderer.resources.TopicReferenceInfo;
import com.valtevik.view.dpi.ResultsViewDPI;

import java.awt.event.MouseEvent;
import java.net.URL;
import java.util.List;
import java.util.Set;

/**
 * Handles the tasks-related operations.
 *
 */
public interface TasksOperationsHandler {

  /**
   * Sets the local task summary.
   * 
   * @param summary New summary.
   */
  void setLocalTaskSummary(String summary);
  
  /**
   * Removes the given review file from the local task
   * 
   * @param reviewFileURL The review file to remove.
   */
  void removeLocalTaskReviewFile(URL reviewFileURL);

  /**
   * Uploads the local task.
   */
  void uploadLocalTask();

  /**
   * Uploads the local task. The packaging runs on a worker thread.
   * 
   * @param referenceFilesProvider Gives the files referenced by the review files; they are uploaded
   * too when the local task includes the references. Called on the worker thread.
   * @param excludedFiles Files the user left out of the upload (for example from the preview), or 
   * <code>null</code>.
   */
  void uploadLocalTask(ReferenceFilesProvider referenceFilesProvider, Set<URL> excludedFiles);

  /**
   * Shows the files that will be uploaded with the local task (its preview), before the upload.
   */
  void previewLocalTaskRefrences();

  /**
   * Cancels the local task: from the preview it goes back to editing the task, otherwise the local
   * task is discarded.
   */
  void cancelLocalTask();

  /**
   * Removes the context map from local task.
   */
  void removeLocalTaskContextMap();

  /**
   * Sets the context map of the local task.
   * 
   * @param contextMapURL The context map URL to set.
   * @param ignore Ignore remark here, we should add just a context map URL and that's all.
   */
  void setLocalTaskContextMap(URL contextMapURL, boolean ignore);

  /**
   * 
   * @return The local task context map (maybe <code>null</code>);
   */
  URL getLocalTaskContextMap();

  /**
   * Adds the given review files to the local task.
   * 
   * @param reviewFileURLList Review files URL list.
   * @param ignoredResources Resources that should not be included in the automatic check-in.
   */
  void addLocalTaskReviewFiles(List<URL> reviewFileURLList, List<TopicReferenceInfo> ignoredResources, boolean addContextMap);
  
  /**
   * Returns the number of local task review (main) files.
   * 
   * @return number of local task review (main) files.
   */
  int getLocalTaskReviewFilesCount();
  
  /**
   * Opens the given URL in the editor.
   * 
   * @param url The URL to open.
   */
  void openInEditor(URL url);

  /**
   * Removes the given list of URL's from the local task.
   * 
   * @param selectedReviewFileURLs URL's to remove.
   */
  void removeLocalTaskReviewFiles(List<URL> selectedReviewFileURLs);

  /**
   * Removes all review files from local task.
   */
  void removeAllLocalTaskReviewFiles();

  /**
   * Handles the task upload cancel.
   */
  void cancelTaskUpload();

  /**
   * Opens the given task in the browser.
   * 
   * @param remoteTask The task to open.
   */
  void openInBrowser(RemoteTask remoteTask);

  /**
   * Opens the activity page of the given task in the browser.
   * 
   * @param remoteTask The task.
   */
  void openActivityInBrowser(RemoteTask remoteTask);

  /**
   * Scroll to see the local task in the viewport.
   */
  void scrollToLocalTaskVisible();

  /**
   * Delegate mouse event to the tasks panel.
   */
  void delegateMouseEventToTasksList(MouseEvent e);

  /**
   * Shows an error because of a result.
   * @param errorResult The error to show.
   */
  void showError(ResultsViewDPI errorResult);

  /**
   * @return The DITA root map URL.
   */
  URL getDITARootMap();

  /**
   * Removes all the resources from the ignored resources list of the local task.
   */
  void removeAllLocalTaskIgnoredResources();

  /**
   * Gets the resources from the local task that will be ignored when creating the revision.
   */
  Set<TopicReferenceInfo> getLocalTaskIgnoredResources();

  /**
   * @return The handler of the local task.
   */
  LocalTaskHandler getLocalTaskHandler();

}
