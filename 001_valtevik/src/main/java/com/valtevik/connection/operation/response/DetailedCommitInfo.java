/*
 * Carries one commit's metadata as read from JSON by Jackson into package-private fields: author,
 * commit time, short and full message, and SHA, each exposed through a getter and dumped one per
 * line by toString.
 */
package com.valtevik.connection.operation.response;

import com.fasterxml.jackson.annotation.JsonProperty;

public class DetailedCommitInfo {
  @JsonProperty("authorName")
  String authorName;

  @JsonProperty("commitTime")
  Long commitTime;

  @JsonProperty("shortCommitMessage")
  String shortCommitMessage;

  @JsonProperty("fullCommitMessage")
  String fullCommitMessage;

  @JsonProperty("commitSha")
  String commitSha;

  public String getAuthorName() {
    return authorName;
  }

  public Long getCommitTime() {
    return commitTime;
  }

  public String getShortCommitMessage() {
    return shortCommitMessage;
  }

  public String getFullCommitMessage() {
    return fullCommitMessage;
  }

  public String getCommitSha() {
    return commitSha;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("DetailedCommitInfo [\n");
    sb.append("  authorName=").append(authorName).append(",\n");
    sb.append("  commitTime=").append(commitTime).append(",\n");
    sb.append("  shortCommitMessage=").append(shortCommitMessage).append(",\n");
    sb.append("  fullCommitMessage=").append(fullCommitMessage).append(",\n");
    sb.append("  commitSha=").append(commitSha).append("]");
    return sb.toString();
  }
}
