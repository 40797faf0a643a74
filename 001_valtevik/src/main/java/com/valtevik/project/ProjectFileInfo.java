package com.valtevik.project;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * A file or folder of a project branch.
 */
public class ProjectFileInfo {

  @JsonProperty("name")
  private String name;

  /**
   * The path relative to the project root, without a leading '/'.
   */
  @JsonProperty("path")
  private String path;

  @JsonProperty("directory")
  private boolean directory;

  /**
   * The content of a folder, <code>null</code> when the server lists all files flat.
   */
  @JsonProperty("children")
  private List<ProjectFileInfo> children;

  public String getName() {
    return name;
  }

  public String getPath() {
    return path;
  }

  public boolean isDirectory() {
    return directory;
  }

  /**
   * May be null: a flat listing has no children, which differs from an empty folder with an empty
   * list.
   */
  public List<ProjectFileInfo> getChildren() {
    return children;
  }

  @Override
  public String toString() {
    // The name and the children are left out of the text.
    return "ProjectFileInfo(path=" + path + ", directory=" + directory + ")";
  }
}
