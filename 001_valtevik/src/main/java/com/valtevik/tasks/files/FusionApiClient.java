package com.valtevik.tasks.files;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valtevik.tasks.connection.requests.ConnectionType;
import com.valtevik.tasks.connection.requests.ServerUrlConnectionBuilderFactoryInterface;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.time.Duration;

import org.apache.http.entity.ByteArrayEntity;

import ro.sync.basic.util.URLUtil;

/**
 * Low level fusion API client.
 * 
 *
 */
public class FusionApiClient {
  
  /**
   * The connection builder factory.
   */
  private ServerUrlConnectionBuilderFactoryInterface connectionBuilderFactory = null;
  
  /**
   * Constructor.
   * 
   * @param connectionBuilderFactory The connection builder factory.
   */
  public FusionApiClient(ServerUrlConnectionBuilderFactoryInterface connectionBuilderFactory) {
    this.connectionBuilderFactory = connectionBuilderFactory;
  }
  
  /**
   * Read the content of the file.
   * 
   * @param file The file. 
   * 
   * @return The stream with contents of the file.
   * 
   * @throws IOException
   */
  public InputStream read(FusionFile file) throws IOException {
    // The caller owns the returned stream and must close it.
    return performGetRequest(getAccessEndpointPath(file));
  }
  
  /**
   * Write content to the file.
   * 
   * @param file The file.
   * @param content The content.
   * 
   * @throws IOException
   */
  public void write(FusionFile file, byte[] content) throws IOException {
    ByteArrayEntity outEntity = new ByteArrayEntity(content);
    // The content is sent as raw bytes; an empty array posts an empty body.
    outEntity.setContentType("application/octet-stream");
    
    performPostRequest(getAccessEndpointPath(file), outEntity);
  }

  /**
   * Get the URL path for read and write of the file.
   * 
   * @param file The file.
   * 
   * @return The URL path.
   */
  public String getAccessEndpointPath(FusionFile file) {
    String restUrl = file.getOxyUrl();
    // The Oxygen URL is passed as a query parameter, so it is percent-encoded as one component.
    return "/api/author/files?url=" + URLUtil.encodeURIComponent(restUrl);
  }
  
  /**
   * Lock a file from Fusion for an interval of time.
   * 
   * @param file The file to lock.
   * @param timeout Locking interval. While the file is locked, none other user shall be able to edit it.
   *  
   * @return Lock data.
   * 
   * @throws IOException
   * @throws NotPartOfReviewFilesException 
   */
  public FusionLockData lock(FusionFile file, Duration timeout) throws IOException, NotPartOfReviewFilesException {
    // The timeout is sent in milliseconds, for example one minute gives "?timeout=60000".
    String lockEndpointPath = getLockEndpointPath(file) + "?timeout=" + timeout.toMillis();
    // The lock request carries no body; the lock data is read from the response as JSON.
    HttpURLConnection postConnection = performPostRequest(lockEndpointPath, null);
    try (InputStream inputStream = postConnection.getInputStream()) {
      return new ObjectMapper().readerFor(FusionLockData.class).readValue(inputStream);
    }
  }
  
  /**
   * Unlock the file.
   * 
   * @param file The file to unlock.
   * 
   * @throws IOException
   * @throws NotPartOfReviewFilesException 
   */
  public void unlock(FusionFile file) throws IOException, NotPartOfReviewFilesException {
    String lockEndpointPath = getLockEndpointPath(file);
    HttpURLConnection connection = performRequest(ConnectionType.DELETE, lockEndpointPath, null);
    // The DELETE response body is not read; the connection is only disconnected.
    URLUtil.disconnect(connection);
  }

  /**
   * Get the URL path for task details.
   * 
   * @param task The task.
   * 
   * @return The URL path.
   */
  private String getTaskEndpointPath(FusionTask task) {
    return "/api/review/tasks/" + task.getId();
  }
  
  /**
   * Get the URL path for lock operations.
   * 
   * @param file The file which is the target of the operation. 
   * 
   * @return The URL path.
   * 
   * @throws IOException
   * @throws NotPartOfReviewFilesException 
   */
  private String getLockEndpointPath(FusionFile file) throws IOException, NotPartOfReviewFilesException {
	// The lock endpoint needs the server file id, which costs an extra request for the task
	// details on every lock and unlock.
	String fileId = getFileIdFromServer(file);
    return "/api/author/lock/" + fileId;
  }
  
  /**
   * Perform GET request.
   * 
   * @param path The URL path suffix of the base server URL. 
   * 
   * @return The stream with the result. It is the caller responsibility to close it.
   * 
   * @throws IOException
   */
  private InputStream performGetRequest(String path) throws IOException {
    URLConnection connection = connectionBuilderFactory
        .createBuilder()
        .setMethod(ConnectionType.GET)
        .setPath(path)
        .build();
    return connection.getInputStream();
  }
  
  /**
   * Perform POST request with the given payload. 
   * 
   * @param path The URL path suffix of the base server URL. 
   * @param outEntity The payload. 
   * 
   * @return The HTTP connection. 
   * 
   * @throws IOException
   */
  private HttpURLConnection performPostRequest(String path, ByteArrayEntity outEntity) throws IOException {
    return performRequest(ConnectionType.POST, path, outEntity);
  }
  
  /**
   * Perform request with the given payload. 
   * 
   * @param method The HTTP method to use. 
   * @param path The URL path suffix of the base server URL. 
   * @param outEntity The payload. 
   * 
   * @return The HTTP connection. 
   * 
   * @throws IOException
   */
  private HttpURLConnection performRequest(ConnectionType method, String path, ByteArrayEntity outEntity) throws IOException {
    return connectionBuilderFactory
        .createBuilder()
        .setMethod(method)
        .setPath(path)
        .setEntity(outEntity)
        .build();
  }
  
  /**
   * Obtain the file Id as identified on the server.
   * 
   * @param file The file. 
   * 
   * @return The server file Id for this file.
   * 
   * @throws IOException
   * @throws NotPartOfReviewFilesException 
   */
  private String getFileIdFromServer(FusionFile file) throws IOException, NotPartOfReviewFilesException {
    
    FusionTask task = new FusionTask(file.getTaskId());
    JsonNode taskDetailsJson = getTaskDetailsAsJson(task);
    // The task details are expected to hold a "files" array of objects with "path" and "id".
    JsonNode files = taskDetailsJson.get("files");
    return getFileIdFromMap(file, files);
  }

  /**
   * Obtain the id of the given file using the given JSON map. This method will do
   * the path decoding before comparison.
   * 
   * @param file The file descriptor.
   * @param files The JSON describing the mapping.
   * 
   * @return The id used for this file on the server.
   * 
   * @throws NotPartOfReviewFilesException 
   */
  private String getFileIdFromMap(FusionFile file, JsonNode files) throws NotPartOfReviewFilesException {
    for (int i = 0; i < files.size(); i++) {
      JsonNode fileDesc = files.get(i);

      String encodedPath = fileDesc.get("path").asText();
      // Server paths are encoded, so they are decoded before being compared with the already
      // decoded file path.
      String path = URLUtil.decodeURIComponent(encodedPath);
      
      if (path.equals(file.getPath())) {
        return fileDesc.get("id").asText();
      }
    }
    // Reached when no entry matches, including an empty "files" array.
    throw new NotPartOfReviewFilesException(file.getPath());
  }

  /**
   * Get the JSON describing the given task.
   * 
   * @param task The task.
   * 
   * @return The JSON response.
   * 
   * @throws IOException
   */
  private JsonNode getTaskDetailsAsJson(FusionTask task) throws IOException {
    String taskPath = getTaskEndpointPath(task);
    InputStream taskDetails = performGetRequest(taskPath);
    return new ObjectMapper().readTree(taskDetails);
  }
}
