package com.valtevik.tasks.connection;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The activity of the user's tasks kept between two refreshes of the tasks list, stored in the
 * options (as JSON) by <code>OptionsUtils</code>.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TasksActivityInformation {

  /**
   * Server time of the last refresh, in milliseconds; 0 if there was none.
   */
  @JsonProperty("lastRefreshTime")
  private long lastRefreshTime;

  /**
   * The activity of each task, by task activity id.
   */
  @JsonProperty("tasksActivities")
  private Map<String, TaskActivityInfo> tasksActivities = new HashMap<>();

  /**
   * The activity of one task.
   */
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class TaskActivityInfo {

    /**
     * The task activity id.
     */
    @JsonProperty("id")
    private String id;

    /**
     * The folder of the local files of the task, as a URL.
     */
    @JsonProperty("localBaseURL")
    private String localBaseURL;

    /**
     * The time when the task changes were last merged into the local files, in milliseconds.
     */
    @JsonProperty("lastMergedTime")
    private long lastMergedTime;

    /**
     * The ids of the files changed since the last merge.
     */
    @JsonProperty("modifiedFilesIds")
    private Set<String> modifiedFilesIds = new HashSet<>();

    /**
     * Constructor used when reading from the options.
     */
    private TaskActivityInfo() {
    }

    /**
     * Constructor.
     * 
     * @param id The task activity id.
     */
    public TaskActivityInfo(String id) {
      // Only the id is set here. The other fields start at their defaults, so containsValidData is
      // false until one of them is set.
      this.id = id;
    }

    public String getLocalBaseURL() {
      return localBaseURL;
    }

    public void setLocalBaseURL(String localBaseURL) {
      this.localBaseURL = localBaseURL;
    }

    public long getLastMergedTime() {
      return lastMergedTime;
    }

    public void setLastMergedTime(long lastMergedTime) {
      this.lastMergedTime = lastMergedTime;
    }

    public Set<String> getModifiedFilesIds() {
      return modifiedFilesIds;
    }

    public void setModifiedFilesIds(Set<String> modifiedFilesIds) {
      // Through this setter, null becomes an empty set, so containsValidData never meets a null
      // set.
      this.modifiedFilesIds = modifiedFilesIds == null ? new HashSet<>() : modifiedFilesIds;
    }

    /**
     * @return <code>true</code> if there is something worth keeping about the task.
     */
    public boolean containsValidData() {
      // False only when all three are at their defaults: no base URL, time 0 and an empty set. An
      // activity whose only data is lastMergedTime 5 still counts as valid.
      return localBaseURL != null || lastMergedTime > 0 || !modifiedFilesIds.isEmpty();
    }
  }

  public long getLastRefreshTime() {
    return lastRefreshTime;
  }

  /**
   * @param lastRefreshTime Server time of the refresh, in milliseconds. <code>null</code> is kept as 0.
   */
  public void setLastRefreshTime(Long lastRefreshTime) {
    // null is stored as 0, the value that means no refresh yet.
    this.lastRefreshTime = lastRefreshTime == null ? 0 : lastRefreshTime;
  }

  /**
   * @param id The task activity id.
   * 
   * @return The activity of the task, or <code>null</code>.
   */
  public TaskActivityInfo getTaskActivity(String id) {
    // Returns null for an unknown id; callers create and add the activity themselves.
    return tasksActivities.get(id);
  }

  public void addTaskActivity(String id, TaskActivityInfo taskActivity) {
    // Replaces any activity already stored under the same id. The id key is not checked against
    // the id inside the activity.
    tasksActivities.put(id, taskActivity);
  }

  /**
   * @param id The task activity id.
   * 
   * @return <code>true</code> if there was an activity for the task.
   */
  public boolean removeTaskActivity(String id) {
    return tasksActivities.remove(id) != null;
  }
}
