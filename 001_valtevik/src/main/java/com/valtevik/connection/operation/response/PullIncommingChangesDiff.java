/*
 * Holds the diff of a pull: base, right and left QualifiedSha values plus the ModifiedFile list,
 * read by Jackson. toUserFriendlyString builds the user-facing text, listing only files changed on
 * both sides.
 */
package com.valtevik.connection.operation.response;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class PullIncommingChangesDiff {
  @JsonProperty("baseQualifiedSha")
  private QualifiedSha baseQualifiedSha;

  @JsonProperty("rightQualifiedSha")
  private QualifiedSha rightQualifiedSha;
  
  @JsonProperty("leftQualifiedSha")
  private QualifiedSha leftQualifiedSha;


  @JsonProperty("modifiedFiles")
  private List<ModifiedFile> modifiedFiles;

  /**
   * @return A user-friendly string representation of the modified files.
   */
  public String toUserFriendlyString() {

    StringBuilder sb = new StringBuilder();

    // A null or empty list gives the fixed no-files line; a non-empty list with no both-sides
    // entries gives an empty string.
    if (modifiedFiles != null && !modifiedFiles.isEmpty()) {
      for (ModifiedFile file : modifiedFiles) {
        // Only files changed or added on both sides are listed
        if (file.getStatus() == ModifiedFileStatus.MODIFIED_BY_LEFT_AND_BY_RIGHT ||
            file.getStatus() == ModifiedFileStatus.ADDED_BY_LEFT_AND_BY_RIGHT) {
          // Each entry starts on a new line; for example a file a.dita modified on both sides
          // gives the line "  - a.dita - " followed by its localized message, while the MERGEABLE
          // variants fail the check above and are left out.
          sb.append("\n  - ").append(file.getPath()).append(file.getStatusDecoration());
        }
      }
    } else {
      sb.append("  No modified files.\n");
    }

    return sb.toString();
  }

  @Override
  public String toString() {
    return "PullIncommingChangesDiff(baseQualifiedSha=" + getBaseQualifiedSha() + ", rightQualifiedSha="
        + getRightQualifiedSha() + ", leftQualifiedSha=" + getLeftQualifiedSha() + ", modifiedFiles="
        + getModifiedFiles() + ")";
  }

  public QualifiedSha getBaseQualifiedSha() {
    return baseQualifiedSha;
  }

  public QualifiedSha getRightQualifiedSha() {
    return rightQualifiedSha;
  }

  public QualifiedSha getLeftQualifiedSha() {
    return leftQualifiedSha;
  }

  public List<ModifiedFile> getModifiedFiles() {
    return modifiedFiles;
  }
}
