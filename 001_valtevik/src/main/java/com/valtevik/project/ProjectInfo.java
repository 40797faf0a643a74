package com.valtevik.project;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A project on the server.
 */
public class ProjectInfo {

  @JsonProperty("projectId")
  private String projectId;

  @JsonProperty("name")
  private String name;

  /**
   * The default branch of the project.
   */
  @JsonProperty("branch")
  private String branch;

  /**
   * Jackson needs this no-argument constructor to create the object before it sets the fields.
   */
  public ProjectInfo() {
    // Default constructor for Jackson
  }

  public String getProjectId() {
    return projectId;
  }

  public String getName() {
    return name;
  }

  public String getBranch() {
    return branch;
  }

  /**
   * The project combo box shows this text.
   */
  @Override
  public String toString() {
    return name;
  }
}
