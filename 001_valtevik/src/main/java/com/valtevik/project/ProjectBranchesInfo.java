package com.valtevik.project;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * The branches of a project.
 */
public class ProjectBranchesInfo {

  /**
   * The branch names. Never <code>null</code> and changeable: the view sorts it in place.
   */
  @JsonProperty("branches")
  private List<String> branches = new ArrayList<>();

  public List<String> getBranches() {
    // Returns the list itself, not a copy: sorting it changes this object.
    return branches;
  }

  public void setBranches(List<String> branches) {
    // A null list becomes an empty one, so getBranches never returns null.
    this.branches = branches != null ? branches : new ArrayList<>();
  }

  @Override
  public String toString() {
    return "ProjectBranchesInfo(branches=" + branches + ")";
  }
}
