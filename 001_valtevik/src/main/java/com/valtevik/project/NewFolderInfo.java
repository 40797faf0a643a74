package com.valtevik.project;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The folder created in a project.
 */
public class NewFolderInfo {

  /**
   * The path of the folder, relative to the project root.
   */
  @JsonProperty("path")
  private String path;

  /**
   * Null until Jackson fills the field through its annotation; there is no setter.
   */
  public String getPath() {
    return path;
  }

  @Override
  public String toString() {
    return "NewFolderInfo(path=" + path + ")";
  }
}
