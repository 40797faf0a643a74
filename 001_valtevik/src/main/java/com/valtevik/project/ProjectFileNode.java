package com.valtevik.project;

import java.util.Objects;

/**
 * Represents a file or folder node in the project tree.
 */
public class ProjectFileNode {
  private final String name;
  private final String path;
  private final boolean directory;
  private final String projectId;
  private final String branchName;
  
  /**
   * Constructor.
   * 
   * @param name The name of the file or folder.
   * @param path The full path to the file or folder.
   * @param directory True if this is a directory, false if it's a file.
   */
  public ProjectFileNode(String name, String path, boolean directory, String projectId, String branchName) {
    // All fields are final, so the node is immutable once it is built.
    this.name = name;
    this.path = path;
    this.directory = directory;
    this.projectId = projectId;
    this.branchName = branchName;
  }
  
  /**
   * @return the name
   */
  public String getName() {
    return name;
  }
  
  /**
   * @return the path
   */
  public String getPath() {
    return path;
  }
  
  /**
   * @return true if this is a directory
   */
  public boolean isDirectory() {
    return directory;
  }
  
  /**
   * @return the projectId
   */
  public String getProjectId() {
    return projectId;
  }
  
  /**
   * @return the branchName
   */
  public String getBranchName() {
    return branchName;
  }
  
  /**
   * The JTree shows only the name, so nodes in different folders can look the same.
   */
  @Override
  public String toString() {
    // This is what will be displayed in the JTree
    return name;
  }
  
  @Override
  public boolean equals(Object obj) {
    // Equality and hashCode use all five fields, so nodes with the same path but on different
    // branches or projects are distinct.
    if (this == obj) {
      return true;
    }
    if (obj == null || getClass() != obj.getClass()) {
      return false;
    }
    ProjectFileNode that = (ProjectFileNode) obj;
    return directory == that.directory &&
           Objects.equals(name, that.name) &&
           Objects.equals(path, that.path) &&
           Objects.equals(projectId, that.projectId) &&
           Objects.equals(branchName, that.branchName);
  }
  
  @Override
  public int hashCode() {
    return Objects.hash(name, path, directory, projectId, branchName);
  }
}
