package com.valtevik.tasks.options;

/**
 * The settings of the plug-in.
 */
public enum OptionTag {
  /**
   * The server address chosen by the user (String).
   */
  SERVER_URL("server.url"),
  /**
   * The custom server address typed by the user, kept when the public server is chosen (String).
   */
  OTHER_SERVER_URL("other.server.url"),
  /**
   * The refresh token of the signed-in user (String).
   */
  REFRESH_TOKEN("refresh.token"),
  /**
   * The server of the current project (String).
   */
  CURRENT_SERVER_URL("current.server.url"),
  /**
   * The project shown in the project view (String).
   */
  CURRENT_PROJECT_ID("current.project.id"),
  /**
   * The branch shown in the project view (String).
   */
  CURRENT_BRANCH_NAME("current.branch.name"),
  /**
   * <code>true</code> to skip the checks for new activity on the tasks (boolean).
   */
  SKIP_ACTIVITY_CHECKS("skip.activity.checks"),
  /**
   * <code>true</code> to show the tasks information panel in the DITA maps view (boolean).
   */
  SHOW_INFO_PANEL_IN_DITAMAP_VIEW("show.info.panel.in.ditamap.view"),
  /**
   * The activity on the tasks seen at the last refresh (JSON text, see {@link OptionsUtils}).
   */
  TASKS_ACTIVITY_INFORMATION("tasks.activity.information");

  /**
   * The key of the option.
   */
  private final String tag;

  /**
   * The tag is the key in the options file. Renaming it loses the values already saved under the
   * old key.
   */
  private OptionTag(String tag) {
    this.tag = tag;
  }

  /**
   * @return The key of the option, also the key given to the option listeners.
   */
  public String getTag() {
    // Listeners registered with OptionsManager match on this exact string, so it must match the
    // key they were registered with.
    return tag;
  }
}
