package com.valtevik.tasks.view;

import com.valtevik.tasks.view.task.LocalTask;
import com.valtevik.view.BaseView;

import java.awt.event.MouseEvent;
import java.net.URL;
import java.util.List;

/**
 * The tasks view, as seen by the tasks controller and the local task handlers. Its methods may be
 * called from any thread.
 */
public interface TasksView extends BaseView {

  /**
   * Presents again the local task, after it changed.
   * 
   * @param localTask The local task.
   */
  void relayoutLocalTask(LocalTask localTask);

  /**
   * Brings the local task into view and selects the given review files in it.
   * 
   * @param reviewFiles The review files to select.
   */
  void focusLocalTask(List<URL> reviewFiles);

  /**
   * Scrolls the tasks list to show the local task.
   */
  void scrollToLocalTaskVisible();

  /**
   * Handles a mouse event of a task row as if it happened on the tasks list: a popup trigger shows
   * the task actions, the wheel scrolls the list.
   * 
   * @param e The mouse event.
   */
  void delegateMouseEventToTasksList(MouseEvent e);
}
