package com.valtevik.tasks.view.task;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * A review task from the server, as read from its JSON. The activity counts are set by the client
 * and are not sent by the server.
 */
public class RemoteTask implements Task {

  @JsonProperty("id")
  private String id;

  @JsonProperty("summary")
  private String summary;

  /**
   * Creation time, in milliseconds.
   */
  @JsonProperty("timestamp")
  private long timestamp;

  @JsonProperty("reviewClosed")
  private boolean reviewClosed;

  @JsonProperty("integratingReviews")
  private boolean integratingReviews;

  /**
   * Browser URL of the task map, relative to the server, for example "/tasks/{id}/edit/{mapPath}".
   */
  @JsonProperty("mapServerRelativeBrowserUrl")
  private String mapServerRelativeBrowserUrl;

  @JsonProperty("includesContextMap")
  private boolean includesContextMap;

  /**
   * hasChanges and the two counts below stay false/0 until the client sets them.
   */
  private boolean hasChanges;

  private int newMessagesCount;

  private int newFilesChangedCount;

  @Override
  public String getID() {
    return id;
  }

  public String getSummary() {
    return summary;
  }

  public long getTimestamp() {
    return timestamp;
  }

  public boolean isReviewClosed() {
    return reviewClosed;
  }

  public boolean isIntegratingReviews() {
    return integratingReviews;
  }

  public String getMapServerRelativeBrowserUrl() {
    return mapServerRelativeBrowserUrl;
  }

  /**
   * @return <code>true</code> if the task was uploaded with its context map.
   */
  public boolean includesContextMap() {
    return includesContextMap;
  }

  public void setHasChanges(boolean hasChanges) {
    this.hasChanges = hasChanges;
  }

  public int getNewMessagesCount() {
    return newMessagesCount;
  }

  public void setNewMessagesCount(int newMessagesCount) {
    this.newMessagesCount = newMessagesCount;
  }

  /**
   * @return The number of files changed since the last refresh.
   */
  public int getFilesChangedCount() {
    return newFilesChangedCount;
  }

  public void setNewFilesChangedCount(int newFilesChangedCount) {
    this.newFilesChangedCount = newFilesChangedCount;
  }

  @Override
  public boolean equals(Object obj) {
    // Equal by id only, so a refreshed copy of a task equals the previous one. Two tasks with a
    // null id are equal.
    return obj instanceof RemoteTask && Objects.equals(id, ((RemoteTask) obj).id);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(id);
  }

  @Override
  public String toString() {
    return "RemoteTask [id: " + id + ", summary: " + summary + "]";
  }
}
