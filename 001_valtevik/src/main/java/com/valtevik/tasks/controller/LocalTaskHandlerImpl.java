/*
 * Builds an overview: each operation fetches the local task from the model, changes its context
 * map, review files or ignored references, and then asks the view to relayout that task so the
 * rendering matches the new state. Replacing an existing context map with a different one can
 * first ask the user to confirm, and nothing changes if they decline. Adding review files also
 * asks the view to focus the added files, after the relayout.
 */
package com.valtevik.tasks.controller;

import com.valtevik.tasks.ui.MessagesProvider;
import com.valtevik.tasks.ui.UserInteractionHelper;
import com.valtevik.tasks.view.TasksView;
import com.valtevik.tasks.view.task.LocalTask;
import com.valtevik.tasks.view.task.renderer.resources.TopicReferenceInfo;

import java.net.URL;
import java.text.MessageFormat;
import java.util.List;
import java.util.Set;

import javax.swing.JOptionPane;

import ro.sync.basic.util.URLUtil;

/**
 * Handles local tasks operations, in the background without progress feedback.
 * 
 * 
 */
public class LocalTaskHandlerImpl implements LocalTaskHandler {
  
  /**
   * The Tasks view.
   */
  private TasksView view;
  /**
   * The tasks list model.
   */
  private TasksListModel model;

  /**
   * Constructor.
   * 
   * @param view The Tasks view.
   * @param model The tasks list model.
   */
  public LocalTaskHandlerImpl(TasksView view, TasksListModel model) {
    this.view = view;
    this.model = model;
  }
  
  /**
   * @return The local task.
   */
  private LocalTask getLocalTask() {
    // Looked up on every call rather than cached, so the handler always acts on whatever task the
    // model holds at that moment.
    return model.getLocalTask();
  }
  
  @Override
  public void setLocalTaskSummary(String title) {
    getLocalTask().setSummary(title);
  }
  
  /**
   * 
   * @return The context map.
   */
  @Override
  public URL getLocalTaskContextMap() {
    return getLocalTask().getContextMap();
  }
  
  @Override
  public void removeLocalTaskContextMap() {
    // Passing false skips the confirmation, so the map is always cleared to null and the task
    // relaid out.
    setLocalTaskContextMap(null, false);
  }

  @Override
  public void setLocalTaskContextMap(URL reviewFile, boolean askUserIfChange) {
    // Starts as true, so the map is replaced without asking unless every condition of the dialog
    // below holds.
    boolean changeContextMap = true;
    LocalTask localTask = getLocalTask();
    URL currentContextMap = localTask.getContextMap();
    
    // The dialog appears only when confirmation is requested, a map is already set, and the new
    // map is non-null and differs from it; for example, setting the same URL again or clearing
    // with null never prompts.
    if (askUserIfChange && currentContextMap != null && reviewFile != null && !reviewFile.equals(currentContextMap)) {
      // Ask the user if he really wants to change the context map.
      String documentationURL = "https://help.example/doc/help.php?product=content-fusion&pageId="; 
      // The localized question is filled with the current map's description, the new map's
      // description, a line break, and the opening and closing tags of a link to the documentation
      // page.
      String message = MessageFormat.format(
          MessagesProvider.getInstance().getMessage("change_context_map_dialog_question"),
          URLUtil.getDescription(currentContextMap),
          URLUtil.getDescription(reviewFile),
          "<br/>",
          "<a href=\"" + documentationURL + "\">",
          "</a>");
      // Wrapping the text in html lets Swing render the break and link tags inside the dialog.
      message = "<html><body><p>" + message + "</p></body></html>";

      changeContextMap = 
          UserInteractionHelper.showConfirmDialog(
              message, 
              MessagesProvider.getInstance().getMessage("choose_context_map"),
              false,
              JOptionPane.QUESTION_MESSAGE);
    }
    
    // When the user declines, neither the task nor its layout changes.
    if (changeContextMap) {
      getLocalTask().setContextMap(reviewFile);
      view.relayoutLocalTask(getLocalTask());
    }
  }

  
  @Override
  public void addLocalTaskReviewFiles(
      List<URL> reviewFileURLs, 
      List<TopicReferenceInfo> ignoredRefs,
      boolean clearIgnoredResources) {
    LocalTask localTask = getLocalTask();

    // When requested, the previously ignored references are dropped before the new files and
    // ignored references are added.
    if (clearIgnoredResources) {
      localTask.clearIgnoredReferences();
    }
    
    localTask.addReviewFiles(reviewFileURLs, ignoredRefs);
    // The relayout comes first so the added files are already rendered when the view is asked to
    // focus them.
    view.relayoutLocalTask(getLocalTask());
    view.focusLocalTask(reviewFileURLs);
  }
  
  @Override
  public void removeLocalTaskReviewFile(URL toRemove) {
    LocalTask localTask = getLocalTask();
    
    localTask.removeReviewFile(toRemove);
    view.relayoutLocalTask(getLocalTask());
  }
  
  @Override
  public void removeLocalTaskReviewFiles(List<URL> toRemove) {
    LocalTask localTask = getLocalTask();
    
    localTask.removeReviewFiles(toRemove);
    view.relayoutLocalTask(getLocalTask());
  }
  
  /**
   * 
   * @return The number of review files, 0 if there are none.
   */
  @Override
  public int getLocalTaskReviewFilesCount() {
    Set<URL> reviewFiles = getLocalTask().getReviewFiles();
    // A null set counts as zero review files.
    return reviewFiles == null ? 0 : reviewFiles.size();
  }
  
  @Override
  public void removeAllLocalTaskReviewFiles() {
    LocalTask localTask = getLocalTask();
    
    localTask.clearReviewFiles();
    view.relayoutLocalTask(getLocalTask());
  }
  
  /**
   * Scroll the local task to make it visible.
   */
  @Override
  public void scrollToLocalTaskVisible() {
    view.scrollToLocalTaskVisible();
  }
  
  @Override
  public void removeAllLocalTaskIgnoredResources() {
    LocalTask localTask = getLocalTask();
    
    localTask.clearIgnoredReferences();
    view.relayoutLocalTask(getLocalTask());
  }
  
  /**
   * 
   * @return The set of ignored resources references.
   */
  @Override
  public Set<TopicReferenceInfo> getLocalTaskIgnoredResources() {
    return getLocalTask().getIgnoredReferences();
  }
}
