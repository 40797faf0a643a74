/*
 * Holds one file entry of a JSON response, bound by Jackson through the annotated private fields:
 * a path and a ChangedFileStatus, exposed read-only and printed over three lines by toString.
 */
package com.valtevik.connection.operation.response;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ChangedFile {
  @JsonProperty("path")
  private String path;

  @JsonProperty("status")
  private ChangedFileStatus status;

  public String getPath() {
    return path;
  }

  public ChangedFileStatus getStatus() {
    return status;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("ChangedFile [\n");
    sb.append("   path=").append(path).append(",\n");
    sb.append("   status=").append(status).append("]");
    return sb.toString();
  }
}
