package com.valtevik.tasks;

/**
 * Constants shared by the plug-in views.
 */
public class PluginConstants {

  /**
   * Name of the Results view tab holding the errors and warnings of the server requests.
   */
  public static final String RESULTS_VIEW_TAB_NAME = "Review Contribute";

  /**
   * Title of the tasks view.
   */
  public static final String TASKS_VIEW_TITLE = "Review Tasks";

  /**
   * Title of the tasks view, as the older code names it.
   */
  public static final String VIEW_TITLE = TASKS_VIEW_TITLE;

  /**
   * Id of the project view, as the plug-in descriptor declares it.
   */
  public static final String PROJECT_VIEW_ID = "ReviewContributeProjectView";

  /**
   * Id of the tasks view, as the plug-in descriptor declares it.
   */
  public static final String TASKS_VIEW_ID = "ReviewContributeTasksView";

  /**
   * Private so the class is never instantiated; every member is a static constant.
   */
  private PluginConstants() {
    // Constants only.
  }
}
