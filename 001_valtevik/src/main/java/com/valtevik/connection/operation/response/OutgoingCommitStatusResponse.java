/*
 * Describes outgoing commits as a base and a head QualifiedSha plus an array of ChangedFile
 * entries, all populated by Jackson from the annotated fields.
 */
package com.valtevik.connection.operation.response;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;

public class OutgoingCommitStatusResponse {

  @JsonProperty("baseQualifiedSha")
  private QualifiedSha baseQualifiedSha;

  @JsonProperty("headQualifiedSha")
  private QualifiedSha headQualifiedSha;

  @JsonProperty("changedFiles")
  private ChangedFile[] changedFiles;

  public QualifiedSha getBaseQualifiedSha() {
    return baseQualifiedSha;
  }

  public QualifiedSha getHeadQualifiedSha() {
    return headQualifiedSha;
  }

  public ChangedFile[] getChangedFiles() {
    return changedFiles;
  }

  @Override
  public String toString() {
    // Arrays.deepToString prints each ChangedFile through its own toString and prints "null" when
    // the array is absent.
    return "OutgoingCommitStatusResponse(baseQualifiedSha=" + getBaseQualifiedSha() + ", headQualifiedSha="
        + getHeadQualifiedSha() + ", changedFiles=" + Arrays.deepToString(getChangedFiles()) + ")";
  }
}
