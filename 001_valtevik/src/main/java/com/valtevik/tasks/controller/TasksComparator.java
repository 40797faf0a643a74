/*
 * Orders tasks with nulls last, a local task before any other, and remote tasks newest first by
 * timestamp; equal tasks, two nulls and any other pairing compare as 0.
 */
package com.valtevik.tasks.controller;

import com.valtevik.tasks.view.task.LocalTask;
import com.valtevik.tasks.view.task.RemoteTask;
import com.valtevik.tasks.view.task.Task;

import java.util.Comparator;

public class TasksComparator implements Comparator<Task> {

  @Override
  public int compare(Task task1, Task task2) {
    int compareResult = 0;
    if(task1 == null || task2 == null) {
      if(task1 != null) {
        compareResult = -1;
      } else if(task2 != null) {
        compareResult = 1;
      }
    } else {
      if(!task1.equals(task2)) {
        if (task1 instanceof LocalTask) {
        	compareResult = -1;
        } else if (task2 instanceof LocalTask) {
        	compareResult = 1;
        } else if (task1 instanceof RemoteTask && task2 instanceof RemoteTask) {
          RemoteTask remote1 = (RemoteTask) task1;
          RemoteTask remote2 = (RemoteTask) task2;
          
          long time1 = remote1.getTimestamp();
          long time2 = remote2.getTimestamp();
          
          // For timestamps 2000 and 1000 the difference is 1000, giving -1, so the later task
          // sorts first.
          long result = time1 - time2;
          if (result == 0) {
            compareResult = 0;
          } else if(result < 0) {
            compareResult =  1;
          } else {
            compareResult = -1;
          }
        }
      }
    }
    return compareResult;
  }
}
