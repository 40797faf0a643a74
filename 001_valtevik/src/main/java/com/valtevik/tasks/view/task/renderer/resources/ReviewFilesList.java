package com.valtevik.tasks.view.task.renderer.resources;

import java.net.URL;
import java.util.List;

/**
 * Holds some info about the review files list.
 */
public class ReviewFilesList {
  /**
   * The topic references from the map that will be ignored.
   */
  private List<TopicReferenceInfo> ignoredTopicReferences = null;

  /**
   * The list of files from the review.
   */
  private List<URL> reviewFiles = null;
  
  /**
   * The list of files from a generated workspace.
   */
  private List<URL> cfWorkspaceFiles = null;

  /**
   * Constructor.
   * 
   * @param reviewFiles               The list of files from the review.
   * @param ignoredTopicReferences    The topic references from the map that will be ignored.
   */
  public ReviewFilesList(List<URL> reviewFiles, List<TopicReferenceInfo> ignoredTopicReferences) {
    // Delegates with no workspace files, so hasCfWorkspaceFiles() returns false for lists built
    // this way.
    this(reviewFiles, ignoredTopicReferences, null);
  }

  /**
   * Constructor.
   * 
   * @param reviewFiles               The list of files from the review.
   * @param ignoredTopicReferences    The topic references from the map that will be ignored.
   * @param cfWorkspaceFiles          The list of files from a generated workspace.
   */
  public ReviewFilesList(
      List<URL> reviewFiles,
      List<TopicReferenceInfo> ignoredTopicReferences,
      List<URL> cfWorkspaceFiles) {
    // The lists are stored as given, with no copy and no null check; callers must treat null as
    // "none", as isEmpty() and hasCfWorkspaceFiles() do.
    this.ignoredTopicReferences = ignoredTopicReferences;
    this.reviewFiles = reviewFiles;
    this.cfWorkspaceFiles = cfWorkspaceFiles;
  }

  /**
   * @return the ignoredTopicReferences
   */
  public List<TopicReferenceInfo> getIgnoredTopicReferences() {
    return ignoredTopicReferences;
  }

  /**
   * @return the list of files from the review.
   */
  public List<URL> getReviewFiles() {
    return reviewFiles;
  }
  
  /**
   * @return the list of files from a generated workspace.
   */
  public List<URL> getCfWorkspaceFiles() {
    return cfWorkspaceFiles;
  }
  
  /**
   * @return {@code true} if it has files from a generated workspace.
   */
  public boolean hasCfWorkspaceFiles() {
    // Null and an empty list both count as "no workspace files".
    return cfWorkspaceFiles != null && !cfWorkspaceFiles.isEmpty();
  }

  /**
   * @return {@code true} if both the review list and the filtered topics are empty.
   */
  public boolean isEmpty() {
    // Workspace files are not considered, so a list holding only workspace files still reports
    // empty. Null lists count as empty.
    return (reviewFiles == null || reviewFiles.isEmpty())
        && (ignoredTopicReferences == null || ignoredTopicReferences.isEmpty());
  }
}
