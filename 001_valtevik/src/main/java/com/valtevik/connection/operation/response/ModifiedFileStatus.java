/*
 * Enumerates how a file differs between the two sides of a pull, LEFT and RIGHT, including cases
 * where both sides changed it and MERGEABLE variants of the both-sides add and modify cases; each
 * constant's string equals its name.
 */
package com.valtevik.connection.operation.response;

public enum ModifiedFileStatus {
  /**
   * Gets no decoration in ModifiedFile.getStatusDecoration, which returns an empty string for it.
   */
  NOT_MODIFIED("NOT_MODIFIED"),
  ADDED_BY_RIGHT("ADDED_BY_RIGHT"),
  ADDED_BY_LEFT("ADDED_BY_LEFT"),
  DELETED_BY_LEFT("DELETED_BY_LEFT"),
  DELETED_BY_RIGHT("DELETED_BY_RIGHT"),
  DELETED_BY_LEFT_AND_BY_RIGHT("DELETED_BY_LEFT_AND_BY_RIGHT"),
  DELETED_BY_LEFT_AND_MODIFIED_BY_RIGHT("DELETED_BY_LEFT_AND_MODIFIED_BY_RIGHT"),
  DELETED_BY_RIGHT_AND_MODIFIED_BY_LEFT("DELETED_BY_RIGHT_AND_MODIFIED_BY_LEFT"),
  MODIFIED_BY_LEFT("MODIFIED_BY_LEFT"),
  MODIFIED_BY_RIGHT("MODIFIED_BY_RIGHT"),
  MODIFIED_BY_LEFT_AND_BY_RIGHT("MODIFIED_BY_LEFT_AND_BY_RIGHT"),
  ADDED_BY_LEFT_AND_BY_RIGHT("ADDED_BY_LEFT_AND_BY_RIGHT"),
  ADDED_BY_LEFT_AND_BY_RIGHT_MERGEABLE("ADDED_BY_LEFT_AND_BY_RIGHT_MERGEABLE"),
  MODIFIED_BY_LEFT_AND_BY_RIGHT_MERGEABLE("MODIFIED_BY_LEFT_AND_BY_RIGHT_MERGEABLE")
  ;

  private String status;

  private ModifiedFileStatus(String status) {
    this.status = status;
  }

  public String getStatus() {
    return status;
  }

}
