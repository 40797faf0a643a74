package com.valtevik.ui;

/**
 * Enumeration for the name of the components.
 */
public enum ComponentsNames {
  /**
   * These constants serve as component names, so renaming one changes the name any lookup by that
   * name relies on.
   */
  CONNECT_BUTTON_NAME,
  WAITING_FOR_AUTH_PANEL_NAME,
  TASKS_LIST_PANEL_NAME,
  DISCONNECT_COMPONENT_NAME,
  // This is a local task, not existent on the server (which means it is not displayed on the tasks view).
  EMPTY_LOCAL_TASK,
  // This is a local task, existent on the server and it has unsaved files (which means it is 
  // displayed on the tasks view).
  TO_UPLOAD_LOCAL_TASK,
  /**
   * Constants after the local task states go back to naming plain UI components.
   */
  UPLOAD_BUTTON_NAME,
  NEXT_BUTTON_NAME,
  BACK_BUTTON_NAME,
  SUMMARY_AREA,
  REMOTE_TASK,
  DELETE_REMOTE_TASK_BUTTON,
  REFRESH_TASKS_LINK,
  WAITING_FOR_TEST_CONNECTION_PANEL_NAME,
  EDIT_CONTEXT_MAP_BUTTON,
  PROJECT_TREE_NAME,
  REFRESH_PROJECT_LINK
}
