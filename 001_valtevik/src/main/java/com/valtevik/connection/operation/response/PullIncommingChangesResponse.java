/*
 * Wraps the result of pulling incoming changes: a PullIncommingChangesType outcome and an optional
 * PullIncommingChangesDiff, both bound by Jackson. toUserFriendlyString joins the type's fixed
 * message with the diff's file list, and hasNoChanges reports whether the diff carries any
 * modified files.
 */
package com.valtevik.connection.operation.response;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

public class PullIncommingChangesResponse {

  @JsonProperty("type")
  private PullIncommingChangesType type;

  @JsonProperty("diff")
  private PullIncommingChangesDiff diff;

  public PullIncommingChangesType getType() {
    return type;
  }

  public PullIncommingChangesDiff getDiff() {
    return diff;
  }

  public String toUserFriendlyString() {
    StringBuilder sb = new StringBuilder();
    // type must be non-null here or this call throws NullPointerException; the diff text follows
    // directly, so CONFLICTS_DETECTED's trailing newline leaves a blank line before the first
    // listed file.
    sb.append(type.toUserFriendlyString());
    if (diff != null) {
      sb.append(diff.toUserFriendlyString());
    }
    return sb.toString();
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("PullIncommingChangesResponse [\n");
    sb.append(" type=").append(type).append(",\n");
    sb.append(" diff=").append(diff == null ? "none" : diff.toString()).append("]");

    return sb.toString();
  }

  /**
   * Deserializes the embedded sample JSON with a default ObjectMapper and prints the resulting
   * toString output.
   */
  public static void main(String[] args) throws JsonMappingException, JsonProcessingException {

    String json = "{\"type\":\"CONFLICTS_DETECTED\",\"diff\":{\"baseQualifiedSha\":{\"sha\":\"b1fc96e0580d39369a5d21aee3ce48c4d31a79a0\",\"branch\":\"main\",\"head\":false},\"rightQualifiedSha\":{\"sha\":\"01db64bcf3745c3701f23c5e52f8aea87431e5e1\",\"branch\":\"main\",\"head\":false},\"leftQualifiedSha\":{\"sha\":\"708fb7fb2f7d3be0c0129b930ef3b032096ec1e6\",\"branch\":\"cf-workspaces/main/-2637596128052174888\",\"head\":false},\"modifiedFiles\":[{\"path\":\"topics/care.dita\",\"status\":\"MODIFIED_BY_LEFT_AND_BY_RIGHT\"}]}}";

    ObjectMapper mapper = new ObjectMapper();
    PullIncommingChangesResponse value = mapper.readValue(json, PullIncommingChangesResponse.class);
    System.out.println("Read the value: " + value);
  }

  public boolean hasNoChanges() {
    // Counts every modified file, not just those toUserFriendlyString lists, so this can return
    // false while the diff text is empty.
    return diff == null || diff.getModifiedFiles() == null || diff.getModifiedFiles().isEmpty();
  }
}
