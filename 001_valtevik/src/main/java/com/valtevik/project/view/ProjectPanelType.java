package com.valtevik.project.view;

/**
 * The cards of the main panel of the project view.
 */
public enum ProjectPanelType {
  /**
   * The file tree of the current project.
   */
  PROJECT_TREE,
  /**
   * The account of the user cannot work with projects.
   */
  ACCESS_RESTRICTED,
  /**
   * The server is too old for projects.
   */
  UPGRADE_REQUIRED,
  /**
   * The user has no project yet.
   */
  PROJECT_GUIDANCE
}
