package com.valtevik.tasks.controller;

import com.valtevik.tasks.view.TasksView;
import com.valtevik.tasks.view.task.LocalTask;
import com.valtevik.tasks.view.task.renderer.resources.TopicReferenceInfo;

import java.net.URL;
import java.util.List;
import java.util.Set;

/**
 * A wrapper for the local task used by the controller.
 * This class exists because the controller should
 * hide the view and the model together,
 * so that other components are communicating with the same class only.   
 */
public class LocalTaskHandler {

  /**
   * The access to the GUI.
   */
  private TasksView view;
  /**
   * The model with the local task.
   */
  private TasksListModel model;
  
  /**
   * Constructor with the access to the GUI.
   */
  public LocalTaskHandler(TasksView viewAccess, TasksListModel model) {
    this.view = viewAccess;
    this.model = model;
  }
  
  /**
   * @return the local task from the model
   */
  private LocalTask getLocalTask() {
    return model.getLocalTask();
  }
  
  public void setTitle(String title) {
    getLocalTask().setTitle(title);
  }
  
  public void removeReviewFile(URL toRemove) {
    // After each change to the model, the local task is laid out again so that the view matches
    // it.
    LocalTask localTask = getLocalTask();
    localTask.removeReviewFile(toRemove);
    view.relayoutLocalTask(getLocalTask());
  }
  
  public void removeReviewFiles(List<URL> toRemove) {
    LocalTask localTask = getLocalTask();
    localTask.removeReviewFiles(toRemove);
    view.relayoutLocalTask(getLocalTask());
  }
  
  /**
   * See {@link LocalTask#getRootMap}
   */
  public URL getRootMap() {
    return getLocalTask().getRootMap();
  }
  
  /**
   * See {@link LocalTask#getDitaval}
   */
  public URL getDitaval() {
    return getLocalTask().getDitaval();
  }
  
  /**
   * See {@link LocalTask#setDitaval}
   */
  public void setDitaval(URL url) {
    getLocalTask().setDitaval(url);
    view.relayoutLocalTask(getLocalTask());
  }
  
  /**
   * Find the new local task files and add them in the GUI.
   * 
   * @param reviewFileURLs review file URLs collected for upload.
   * @param ignoredReferences ignored references.
   * @param clearOldIgnoredReferences Clear old ignored references to other files if previous upload context was different then the current context.
   */
  public void addReviewFiles(List<URL> reviewFileURLs,
      List<TopicReferenceInfo> ignoredReferences,
      boolean clearOldIgnoredReferences) {
    LocalTask localTask = getLocalTask();
    
    if (clearOldIgnoredReferences) {
      // Old ignored references are cleared before the new ones are added, so the new set replaces
      // the old one instead of merging with it.
      localTask.clearIgnoredReferences();
    }
    localTask.addReviewFiles(reviewFileURLs, ignoredReferences);
    view.relayoutLocalTask(getLocalTask());
    // The view focuses on the newly added files, after the relayout has included them.
    view.focusLocalTask(reviewFileURLs);
  }

  /**
   * @return number of attached files in the local task.
   */
  public int getLocalTaskReviewFilesCount() {
    Set<URL> reviewFiles = getLocalTask().getReviewFiles();
    // The model may return a null set, which is counted as zero files.
    return reviewFiles == null ? 0 : reviewFiles.size();
  }

  /**
   * Clear all files from the local task.
   */
  public void removeAllLocalTaskReviewFiles() {
    LocalTask localTask = getLocalTask();
    localTask.clearReviewFiles();
    view.relayoutLocalTask(getLocalTask());
  }
  
  /**
   * See {@link TasksView#scrollToLocalTaskVisible()}
   */
  public void scrollToLocalTaskVisible() {
    view.scrollToLocalTaskVisible();
  }

  
  /**
   * Remove all the ignored references.
   */
  public void removeAllLocalTaskIgnoredResources() {
    LocalTask localTask = getLocalTask();
    localTask.clearIgnoredReferences();
    view.relayoutLocalTask(getLocalTask());
  }

  /**
   * @return the list of ignored references.
   */
  public Set<TopicReferenceInfo> getLocalTaskIgnoredResources() {
    return getLocalTask().getIgnoredReferences();
  }

  public void rootMapChagedByUser(URL contextMap) {
    getLocalTask().rootMapChagedByUser(contextMap);
    view.relayoutLocalTask(getLocalTask());
  }
  
  public void setIncludeReferences(boolean include) {
    // This setter, and setTitle and setDueDate, change only the model and do not trigger a
    // relayout.
    getLocalTask().setIncludeReferences(include);
  }

  /**
   * @return an up do date list with all review files referenced by attachments. 
   */
  public Set<URL> detectReferenceFiles() {
    return getLocalTask().detectReferenceFiles();
  }
  
  public void setDueDate(Long duedate) {
    getLocalTask().setDueDate(duedate);
  }
  
}
