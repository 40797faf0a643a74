package com.valtevik.connection.operation.response;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Represents the response of a file upload.
 * Wraps both the uploaded file path and its modified status.
 */
public class FileUploadResponse {

  /**
   * The JSON key here is "filePath", unlike the "path" key used by the other response types.
   */
  @JsonProperty("filePath")
  private String filePath;

  /**
   * This is a plain String, not an enum, so any status text the server sends is kept without
   * validation.
   */
  @JsonProperty("modifiedStatus")
  private String modifiedStatus;

  // --- Constructors ---
  public FileUploadResponse() {
    // Default constructor for Jackson
  }

  public FileUploadResponse(String filePath, String modifiedStatus) {
    this.filePath = filePath;
    this.modifiedStatus = modifiedStatus;
  }

  // --- Getters and Setters ---

  public String getFilePath() {
    return filePath;
  }

  public void setFilePath(String filePath) {
    this.filePath = filePath;
  }

  public String getModifiedStatus() {
    return modifiedStatus;
  }

  public void setModifiedStatus(String modifiedStatus) {
    this.modifiedStatus = modifiedStatus;
  }

  @Override
  public String toString() {
    return "FileUploadResponse{" +
        "filePath='" + filePath + '\'' +
        ", modifiedStatus='" + modifiedStatus + '\'' +
        '}';
  }
}
