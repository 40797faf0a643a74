/*
 * Receives what NotificationsController forwards: refused topics, connection changes, and messages
 * on the user task-list topic or a task topic.
 */
package com.valtevik.controller;

import java.util.List;

public interface NotificationsControllerListener {

  public void handleNotAllowedCallback(List<String> notAllowedTopicsIds);

  public void handleDisconnected();

  public void handleConnected();

  public void handleMessageOnUserTasksTopic(Object... args);
  
  public void handleMessageOnTaskTopic(String taskId, Object... args);
}
