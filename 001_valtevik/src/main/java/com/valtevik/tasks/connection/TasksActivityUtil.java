package com.valtevik.tasks.connection;

import com.valtevik.tasks.connection.requests.AuthenticationInfoManager;
import com.valtevik.tasks.options.OptionsUtils;
import com.valtevik.tasks.view.task.RemoteTask;

import java.net.URL;

/**
 * Helpers for the task activity kept in the options.
 */
public class TasksActivityUtil {

  private TasksActivityUtil() {
    // Static methods only.
  }

  /**
   * The same task id may come from several servers, so the id of its activity starts with the
   * server.
   * 
   * @param taskId The task id.
   * 
   * @return The id of the task activity: "server-taskId".
   */
  public static String getTaskActivityInfoId(String taskId) {
    // Without an imposed or saved server URL the bare task id is used. For example, server "srv"
    // and task "42" give "srv-42".
    return AuthenticationInfoManager.getImposedOrSavedServerUrl()
        .map(serverUrl -> serverUrl + "-" + taskId)
        .orElse(taskId);
  }

  /**
   * Remembers the folder of the local files of an uploaded task, so that getting its changes
   * later merges them there.
   * 
   * @param taskLocalBaseURL The folder of the local files of the task. May be <code>null</code>.
   * @param uploadedTask The uploaded task. May be <code>null</code>.
   */
  public static void storeTaskLocalBaseUrlInOptions(URL taskLocalBaseURL, RemoteTask uploadedTask) {
    // Does nothing and saves nothing when any input or the task id is missing.
    if (taskLocalBaseURL != null && uploadedTask != null && uploadedTask.getID() != null) {
      String taskActivityId = getTaskActivityInfoId(uploadedTask.getID());
      // The whole activity is read from the options, one entry is changed and everything is saved
      // back, so an existing entry keeps its other fields.
      TasksActivityInformation tasksActivities = OptionsUtils.getLastTasksActivityFromOptions();
      TasksActivityInformation.TaskActivityInfo taskActivity = tasksActivities.getTaskActivity(taskActivityId);
      if (taskActivity == null) {
        taskActivity = new TasksActivityInformation.TaskActivityInfo(taskActivityId);
        tasksActivities.addTaskActivity(taskActivityId, taskActivity);
      }
      // Stored as text in its external form, overwriting any earlier base URL.
      taskActivity.setLocalBaseURL(taskLocalBaseURL.toExternalForm());
      OptionsUtils.saveTasksInformationInOptions(tasksActivities);
    }
  }
}
