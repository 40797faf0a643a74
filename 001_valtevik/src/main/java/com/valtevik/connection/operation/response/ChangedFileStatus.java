/*
 * Lists the four states a changed file can have; each constant carries a string equal to its own
 * name.
 */
package com.valtevik.connection.operation.response;

public enum ChangedFileStatus {

  ADDED("ADDED"),

  DELETED("DELETED"),

  MODIFIED("MODIFIED"),

  UNCHANGED("UNCHANGED");

  private String status;

  private ChangedFileStatus(String status) {
    this.status = status;
  }

  public String getStatus() {
    return status;
  }
}
