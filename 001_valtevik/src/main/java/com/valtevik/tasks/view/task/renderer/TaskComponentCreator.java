package com.valtevik.tasks.view.task.renderer;

import com.valtevik.connection.ServerFeatureDetector;
import com.valtevik.tasks.view.TasksOperationsHandler;
import com.valtevik.tasks.view.task.LocalTask;
import com.valtevik.tasks.view.task.RemoteTask;
import com.valtevik.tasks.view.task.Task;
import com.valtevik.tasks.view.task.renderer.local.LocalTaskRenderer;

/**
 * Creates and adjust the task renderer component.
 */
public class TaskComponentCreator {

  /**
   * Creates a renderer component for a task.
   * 
   * @param currentTask  The task.
   * @param taskOperationsHandler The task operations handler.
   * @param serverFeatureDetector Detects the features of the server, for the local task.
   * 
   * @return The renderer created component.
   */
  public static TaskRendererPanel createTaskRendererComponent(Task currentTask, TasksOperationsHandler taskOperationsHandler,
      ServerFeatureDetector serverFeatureDetector) {
    
    // Stays null when no task is given, so a null task yields a null renderer.
    TaskRendererPanel rendererComponent = null;
    if(currentTask != null) {
      // The renderer type follows the task's runtime class.
      if(currentTask instanceof LocalTask) {
        rendererComponent = new LocalTaskRenderer(taskOperationsHandler, serverFeatureDetector);
      } else if(currentTask instanceof RemoteTask) {
        rendererComponent = new RemoteTaskRenderer(taskOperationsHandler);
      }
      
      // The new renderer is filled with this task's data before it is returned, so callers get a
      // component that already shows the task.
      rendererComponent.update(currentTask);
    }
    
    return rendererComponent;
  }
}
