/*
 * Maps the JSON status of incoming commits: a conflict flag, a count of incoming commits and the
 * latest workspace commit as a DetailedCommitInfo, all filled by Jackson through the annotated
 * fields.
 */
package com.valtevik.connection.operation.response;

import com.fasterxml.jackson.annotation.JsonProperty;

public class IncommingCommitStatusResponse {

  @JsonProperty("hasConflicts")
  private boolean hasConflicts;

  @JsonProperty("totalIncomingCommits")
  private int totalIncomingCommits;

  @JsonProperty("lastCommitInTheWorkspace")
  private DetailedCommitInfo lastCommitInTheWorkspace;

  public boolean hasConflicts() {
    return hasConflicts;
  }

  public int getTotalIncomingCommits() {
    return totalIncomingCommits;
  }

  public DetailedCommitInfo getLastCommitInTheWorkspace() {
    return lastCommitInTheWorkspace;
  }

  @Override
  public String toString() {
    return "IncommingCommitStatusResponse(hasConflicts=" + hasConflicts
        + ", totalIncomingCommits=" + getTotalIncomingCommits()
        + ", lastCommitInTheWorkspace=" + getLastCommitInTheWorkspace() + ")";
  }
}
