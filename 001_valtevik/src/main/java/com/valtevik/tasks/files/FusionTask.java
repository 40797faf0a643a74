package com.valtevik.tasks.files;

/**
 * Simple task representation.
 * 
 *
 */
class FusionTask {
  /**
   * The task id.
   */

  private String taskId;

  /**
   * Constructor. 
   * 
   * @param taskId Task id.
   */

  public FusionTask(String taskId) {
    // The id is used as the last segment of the task details endpoint path.
    this.taskId = taskId;
  }

  /**
   * 
   * @return The task id.
   */
  public String getId() {
    return taskId;
  }
}
