/*
 * Pairs a commit SHA with its branch name, set by Jackson through the package-private annotated
 * fields; it has no getters, so outside its package it is read only through toString.
 */
package com.valtevik.connection.operation.response;

import com.fasterxml.jackson.annotation.JsonProperty;

public class QualifiedSha {
  @JsonProperty("sha")
  String sha;

  @JsonProperty("branch")
  String branch;

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("QualifiedSha [\n");
    sb.append("   sha=").append(sha).append(",\n");
    sb.append("   branch=").append(branch).append("]");
    return sb.toString();
  }

}
