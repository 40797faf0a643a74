/*
 * Names the outcome of a pull and derives UI behavior from it: isCompleted and goToBrowser
 * classify the outcome, and toUserFriendlyString gives the fixed English message.
 */
package com.valtevik.connection.operation.response;

/**
 * The pull incoming changes type enum.
 */
public enum PullIncommingChangesType {

  MERGE_COMPLETED("MERGE_COMPLETED"),

  DESTINATION_ALREADY_UP_TO_DATE("DESTINATION_ALREADY_UP_TO_DATE"),

  MERGE_COMPLETED_BUT_PULL_FAILED("MERGE_COMPLETED_BUT_PULL_FAILED"),

  CONFLICTS_DETECTED("CONFLICTS_DETECTED");

  private String type;

  private PullIncommingChangesType(String type) {
    this.type = type;
  }

  /**
   * MERGE_COMPLETED_BUT_PULL_FAILED counts as completed yet also sends the user to the browser;
   * CONFLICTS_DETECTED is the one outcome not completed.
   */
  public boolean isCompleted() {
    return this == MERGE_COMPLETED || this == MERGE_COMPLETED_BUT_PULL_FAILED ||
        this == DESTINATION_ALREADY_UP_TO_DATE;
  }

  public boolean goToBrowser() {
    return this == CONFLICTS_DETECTED ||
        this == MERGE_COMPLETED_BUT_PULL_FAILED;
  }

  public String getType() {
    return type;
  }

  public String toUserFriendlyString() {
    switch (this) {
      case MERGE_COMPLETED:
        return "Merge completed successfully.";
      case DESTINATION_ALREADY_UP_TO_DATE:
        return "The destination is already up to date.";
      case MERGE_COMPLETED_BUT_PULL_FAILED:
        // Messages embed newlines so they span several lines when shown.
        return "Merge completed, but some files could not be pulled.\nPlease check the details in browser.";
      case CONFLICTS_DETECTED:
        return "Conflicts detected during pull.\nYou need to resolve conflicts and pull upstream commits in browser.\n";
      default:
        return "Unknown pull incoming changes type.";
    }
  }
}
