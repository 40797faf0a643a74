package com.valtevik.tasks.ui;

/**
 * Describes a set of components names from the User Interface.
 * It's used for detecting specific components anywhere in the hierarchy.
 */
public enum ComponentsNames {

  /**
   * Connect Button from connect/disconnect panel.
   */
  CONNECT_BUTTON_NAME,

  /**
   * Waiting for auth panel name.
   */
  WAITING_FOR_AUTH_PANEL_NAME,

  /**
   * Panel with connected tasks list.
   */
  TASKS_LIST_PANEL_NAME,

  /**
   * Disconnect button from connect/disconnect panel.
   */
  DISCONNECT_COMPONENT_NAME,

  /**
   * The local task that has no files.
   */
  EMPTY_LOCAL_TASK,

  /**
   * The local task that will be uploaded.
   */
  TO_UPLOAD_LOCAL_TASK,

  /**
   * The upload button.
   */
  UPLOAD_BUTTON_NAME,

  /**
   * The next button.
   */
  NEXT_BUTTON_NAME,

  /**
   * The back button.
   */
  BACK_BUTTON_NAME,

  /**
   * The summary text area.
   */
  SUMMARY_AREA,

  /**
   * A remote task.
   */
  REMOTE_TASK,

  /**
   * The delete remote task button.
   */
  DELETE_REMOTE_TASK_BUTTON,

  /**
   * Refresh tasks link component.
   */
  REFRESH_TASKS_LINK,

  /**
   * Waiting for test connection panel name.
   */
  WAITING_FOR_TEST_CONNECTION_PANEL_NAME,

  /**
   * Edit context map button.
   */
  EDIT_CONTEXT_MAP_BUTTON
}
