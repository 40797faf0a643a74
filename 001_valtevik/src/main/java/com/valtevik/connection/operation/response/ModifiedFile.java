/*
 * Represents one file in a pull diff, with its path and a ModifiedFileStatus bound from JSON by
 * Jackson. getStatusDecoration turns the status into a localized suffix using messages fetched
 * from the MessagesProvider singleton, where LEFT reads as the user and RIGHT as others;
 * PullIncommingChangesDiff appends that suffix after the path.
 */
package com.valtevik.connection.operation.response;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.valtevik.ui.MessagesProvider;

public class ModifiedFile {
  @JsonProperty("path")
  private String path;

  @JsonProperty("status")
  private ModifiedFileStatus status;

  public String getPath() {
    return path;
  }

  public ModifiedFileStatus getStatus() {
    return status;
  }

  /**
   * @return The text decoration for the status of the modified file, displayed to the user.
   *         This decoration is a user-friendly representation of the file's status.
   */
  public String getStatusDecoration() {
    // Starts with the " - " separator so callers can append the result right after a path.
    StringBuilder sb = new StringBuilder(" - ");
    // Switching on a null status throws NullPointerException, so status must be set before this is
    // called.
    switch (status) {
      case ADDED_BY_LEFT:
        sb.append(MessagesProvider.getInstance().getMessage("added_by_you"));
        break;
      case ADDED_BY_RIGHT:
        sb.append(MessagesProvider.getInstance().getMessage("added_by_others"));
        break;
      // The mergeable and plain variants share one message, so the user sees no difference between
      // them.
      case ADDED_BY_LEFT_AND_BY_RIGHT_MERGEABLE:
      case ADDED_BY_LEFT_AND_BY_RIGHT:
        sb.append(MessagesProvider.getInstance().getMessage("added_by_you_and_by_others"));
        break;
      case DELETED_BY_LEFT:
        sb.append(MessagesProvider.getInstance().getMessage("deleted_by_you"));
        break;
      case DELETED_BY_RIGHT:
        sb.append(MessagesProvider.getInstance().getMessage("deleted_by_others"));
        break;
      case DELETED_BY_LEFT_AND_BY_RIGHT:
        sb.append(MessagesProvider.getInstance().getMessage("deleted_by_you_and_by_others"));
        break;
      case DELETED_BY_LEFT_AND_MODIFIED_BY_RIGHT:
        sb.append(MessagesProvider.getInstance().getMessage("deleted_by_you_and_modified_by_others"));
        break;
      case DELETED_BY_RIGHT_AND_MODIFIED_BY_LEFT:
        sb.append(MessagesProvider.getInstance().getMessage("modified_by_you_and_deleted_by_others"));
        break;
      case MODIFIED_BY_LEFT:
        sb.append(MessagesProvider.getInstance().getMessage("modified_by_you"));
        break;
      case MODIFIED_BY_RIGHT:
        sb.append(MessagesProvider.getInstance().getMessage("modified_by_others"));
        break;
      case MODIFIED_BY_LEFT_AND_BY_RIGHT:
      case MODIFIED_BY_LEFT_AND_BY_RIGHT_MERGEABLE:
        sb.append(MessagesProvider.getInstance().getMessage("modified_by_you_and_by_others"));
        break;
      // NOT_MODIFIED, and any status without a case, clears the separator too, so the method
      // returns an empty string instead of a dangling " - ".
      default:
        sb.setLength(0);
    }
    return sb.toString();
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("ModifiedFile [\n");
    sb.append("   path=").append(path).append(",\n");
    sb.append("   status=").append(status).append("]");
    return sb.toString();
  }
}
