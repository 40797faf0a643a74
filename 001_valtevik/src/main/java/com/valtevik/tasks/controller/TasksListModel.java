package com.valtevik.tasks.controller;

import com.valtevik.tasks.view.task.LocalTask;
import com.valtevik.tasks.view.task.RemoteTask;
import com.valtevik.tasks.view.task.Task;
import com.valtevik.ui.AWTUtil;

import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractListModel;

/**
 * The tasks of the tasks view: the local task first, then the remote tasks, newest first (the
 * {@link TasksComparator} order). It may be changed from any thread; its listeners are notified on
 * the AWT thread.
 */
public class TasksListModel extends AbstractListModel<Task> {

  /**
   * The local task.
   */
  private final LocalTask localTask = new LocalTask();

  /**
   * All tasks, in the comparator order. Guarded by this.
   */
  private final List<Task> tasks = new ArrayList<>();

  /**
   * Orders the tasks.
   */
  private final TasksComparator comparator = new TasksComparator();

  /**
   * Constructor.
   */
  public TasksListModel() {
    // The local task is present from the start and every change keeps it, so the size is never
    // below 1.
    tasks.add(localTask);
  }

  /**
   * @return The local task.
   */
  public LocalTask getLocalTask() {
    return localTask;
  }

  /**
   * Adds a remote task, for example the one just uploaded. A task with the same id is replaced.
   * 
   * @param task The task to add.
   */
  public void add(RemoteTask task) {
    synchronized (this) {
      // remove() drops the first task equal to the new one, so an equal task is replaced, not
      // duplicated. Sorting restores the order.
      tasks.remove(task);
      tasks.add(task);
      tasks.sort(comparator);
    }
    // The notification is queued after the lock is released.
    fireChanged();
  }

  /**
   * Replaces the remote tasks.
   * 
   * @param remoteTasks The remote tasks.
   */
  public void setRemoteTasks(List<RemoteTask> remoteTasks) {
    synchronized (this) {
      tasks.clear();
      tasks.add(localTask);
      // The list must not be null; addAll rejects it.
      tasks.addAll(remoteTasks);
      tasks.sort(comparator);
    }
    fireChanged();
  }

  /**
   * Removes the remote tasks.
   */
  public void clearRemoteTasks() {
    setRemoteTasks(new ArrayList<>());
  }

  /**
   * @return A copy of the tasks, in the comparator order.
   */
  public synchronized List<Task> getTasks() {
    // A copy, so callers can iterate without holding the lock while other threads change the
    // tasks.
    return new ArrayList<>(tasks);
  }

  @Override
  public synchronized int getSize() {
    return tasks.size();
  }

  @Override
  public synchronized Task getElementAt(int index) {
    return tasks.get(index);
  }

  /**
   * Tells the listeners that the tasks changed.
   */
  private void fireChanged() {
    // getSize() is read when the runnable runs on the AWT thread. Because the size is at least 1,
    // the range 0..size-1 is always valid.
    AWTUtil.invokeLater(() -> fireContentsChanged(this, 0, getSize() - 1));
  }
}
