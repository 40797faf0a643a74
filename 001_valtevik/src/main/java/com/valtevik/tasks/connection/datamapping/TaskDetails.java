package com.valtevik.tasks.connection.datamapping;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The details of a task: sent with the package on upload and read back by Get Changes.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TaskDetails {

  /**
   * The task title.
   */
  private String title;
  /**
   * The due date in milliseconds, or <code>null</code> when the task has none.
   */
  private Long dueDate;
  /**
   * The review files, as paths relative to the local base (absolute URLs for remote tasks).
   */
  private Set<String> entryPoints = new LinkedHashSet<>();
  /**
   * The local base URL of the task files, or <code>null</code>.
   */
  private String localBaseURL;
  /**
   * When the modified package was created on the server, in milliseconds. Client-side.
   */
  private long downloadTime;

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public Long getDueDate() {
    return dueDate;
  }

  public void setDueDate(Long dueDate) {
    this.dueDate = dueDate;
  }

  public Set<String> getEntryPoints() {
    // Returns the set held by these details, so changes made through it change them.
    return entryPoints;
  }

  public void setEntryPoints(Set<String> entryPoints) {
    // The set is stored as given. null is kept as null, unlike the initial empty set.
    this.entryPoints = entryPoints;
  }

  public String getLocalBaseURL() {
    return localBaseURL;
  }

  public void setLocalBaseURL(String localBaseURL) {
    this.localBaseURL = localBaseURL;
  }

  public long getDownloadTime() {
    return downloadTime;
  }

  public void setDownloadTime(long downloadTime) {
    // A primitive, so an absent value reads as 0. dueDate is a Long so that null can mean no due
    // date.
    this.downloadTime = downloadTime;
  }
}
