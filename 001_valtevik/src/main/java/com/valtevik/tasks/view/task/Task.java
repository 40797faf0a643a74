package com.valtevik.tasks.view.task;

/**
 * A task shown in the tasks view: the local task or a task from the server. Two tasks are equal
 * when their ids are.
 */
public interface Task {

  /**
   * @return The id of the task.
   */
  String getID();
}
