package com.valtevik.project.files;

import com.valtevik.connection.ServerRequestsHandler;
import com.valtevik.connection.operation.exception.ServerOperationException;
import com.valtevik.connection.operation.response.FileUploadResponse;
import com.valtevik.files.FusionUrlUtil;
import com.valtevik.project.view.ProjectViewPanel;
import com.valtevik.server.ServerAccess;
import com.valtevik.tasks.ReviewContributeTasksPluginExtension;
import com.valtevik.tasks.connection.requests.ConnectionType;
import com.valtevik.tasks.connection.requests.ServerUrlConnectionBuilderFactoryInterface;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import org.apache.http.entity.ByteArrayEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fusion api client.
 */
public class FusionApiClient {
  /**
   * The logger.
   */
  private static final Logger log = LoggerFactory.getLogger(FusionApiClient.class);

  /**
   * Creates the builders for the server connections.
   */
  private ServerUrlConnectionBuilderFactoryInterface connectionBuilderFactory = null;
  
  /**
   * Listener to notify when files are written.
   */
  private FileWriteListener fileWriteListener = null;

  public FusionApiClient(ServerUrlConnectionBuilderFactoryInterface connectionBuilderFactory) {
    this.connectionBuilderFactory = connectionBuilderFactory;
  }

  /**
   * Reads the content of a file.
   * The connection settings are managed by the connectionBuilderFactory.
   *
   * @param url The browser URL to read.
   * @return An input stream with the content.
   * @throws IOException When an error appears reading the URL.
   */
  public InputStream read(URL url) throws IOException {
    return performGetRequest(url);
  }
  
  /**
   * Retrieves the ETag for a file from a given URL.
   *
   * This method attempts to fetch the ETag header from a file at the provided URL.
   *
   * @param url The URL from which to retrieve the ETag.
   * @return The ETag value as a String, or null if it could not be retrieved.
   */
  public String eTag(final URL url) {
    HttpURLConnection connection = null;
    try {
      // The GET connection is used only for its headers; the body is never read.
      connection = buildGetConnection(url.getPath(), url.getQuery());
      FusionUrlUtil.cacheETag(url, connection.getHeaderField("ETag"));
    } catch (IOException e) {
      // ignore
    }
    finally {
      if(connection != null) {
        connection.disconnect();
      }
    }

    // Returns the cached value, so when the request fails the last known ETag for this URL is
    // still returned, or null if none was ever cached.
    return FusionUrlUtil.getCachedETag(url);
  }

  /**
   * Performs a GET request on the given URL.
   *
   * @param url The browser URL.
   * @return An InputStream with the URL content.
   * @throws IOException
   */
  private InputStream performGetRequest(URL url) throws IOException {
    HttpURLConnection connection = this.buildGetConnection(url.getPath(), url.getQuery());

    // The ETag is cached before any content is read so a later save can be compared against the
    // version that was opened.
    FusionUrlUtil.cacheETag(url, connection.getHeaderField("ETag"));

    return wrapInputStream(connection);
  }

  /**
   * Wraps an InputStream to support closing.
   *
   * @param connection The connection to wrap.
   * @return a wrapped InputStream.
   * @throws IOException
   */
  private InputStream wrapInputStream(HttpURLConnection connection) throws IOException {
    // The stream alone would leave the connection open; disconnecting in close ties its lifetime
    // to the caller closing the stream. A failed read has no stream, so it disconnects here.
    InputStream inputStream;
    try {
      inputStream = connection.getInputStream();
    } catch (IOException e) {
      connection.disconnect();
      throw e;
    }
    return new FilterInputStream(inputStream) {
      @Override
      public void close() throws IOException {
        super.close();
        connection.disconnect();
      }
    };
  }

  /**
   * Builds a connection for the given request.
   *
   * @param urlPath The URL path of the request.
   * @param query The URL parameters.
   * @return A connection for the given request.
   * @throws IOException
   */
  private HttpURLConnection buildGetConnection(String urlPath, String query) throws IOException {
    return connectionBuilderFactory.createBuilder()
        .setMethod(ConnectionType.GET)
        .setPath(urlPath)
        .setQuery(query)
        .build();
  }
  
  /**
   * Builds a connection for the given request.
   *
   * @param urlPath The URL path of the request.
   * @param query The URL parameters.
   * @return A connection for the given request.
   * @throws IOException
   */
  private HttpURLConnection buildHeadConnection(String urlPath, String query) throws IOException {
    return connectionBuilderFactory.createBuilder()
        .setMethod(ConnectionType.HEAD)
        .setPath(urlPath)
        .setQuery(query)
        .build();
  }

  /**
   * Saves the file from the given URL.
   * Automatically detects if the file exists and uses uploadFile or PUT accordingly.
   * For existing files: uses PUT request
   * For new files: tries uploadFile first, falls back to PUT if it fails
   *
   * @param url URL of the resource to modify.
   * @param content File content.
   * @throws IOException Thrown if the content write operation fails.
   */
  public void write(URL url, byte[] content) throws IOException {
    // Check if file already exists on server
    boolean fileExists = checkIfFileExists(url);
    
    // The existence check costs one extra GET per save; any failure there counts as "missing" and
    // sends the save down the upload path.
    if (fileExists) {
      // For existing files, use PUT request
      performPutWrite(url, content);
    } else {
      // For new files, try uploadFile first
      boolean uploadSucceeded = false;
      try {
        ServerRequestsHandler serverRequestsHandler =
            ServerAccess.getInstance().getServerRequestsHandler();
        
        if (serverRequestsHandler != null) {
          // Extract projectId, branchName, and filename from URL
          String projectId = extractProjectIdFromBrowserUrl(url);
          String branchName = extractBranchNameFromBrowserUrl(url);
          String filename = extractFilenameFromBrowserUrl(url);
          
          // branchName may be null; only the project and the path query parameter are needed to
          // try the upload.
          if (projectId != null && filename != null) {
            try {
              if (log.isDebugEnabled()) {
                log.debug("Uploading new file using uploadFile method: projectId={}, branchName={}, filename={}", 
                    projectId, branchName, filename);
              }
              
              // The parent argument is null here; the target folder comes from the path in
              // filename.
              FileUploadResponse uploadResponse = serverRequestsHandler.uploadFile(
                  projectId, branchName, filename, null, content);
              
              String filePath = uploadResponse.getFilePath();
              String modifiedStatus = uploadResponse.getModifiedStatus();
              
              if (log.isDebugEnabled()) {
                log.debug("File uploaded successfully: filePath={}, modifiedStatus={}", 
                    filePath, modifiedStatus);
              }
              
              // Start polling the status
              ProjectViewPanel panel =
                  ReviewContributeTasksPluginExtension.getProjectViewPanel();
              if (panel != null) {
                panel.startStatusThread();
              }
              
              // Set before notifying, so a listener exception cannot cause a second write by PUT.
              uploadSucceeded = true;
              
              // Notify listeners that the file was written successfully
              if (fileWriteListener != null) {
                try {
                  fileWriteListener.fileWritten(url);
                } catch (Exception e) {
                  // Catch any exceptions to prevent interrupting file write operation
                  log.warn("Error notifying file write listener: {}", e.getMessage());
                }
              }
            } catch (ServerOperationException e) {
              // If uploadFile fails, we'll fall back to PUT
              log.warn("Failed to upload file using uploadFile method, falling back to PUT: {}", 
                  e.getMessage());
            }
          }
        }
      } catch (Exception e) {
        // If we can't get the server handler or extract params, we'll fall back to PUT
        log.warn("Error trying to use uploadFile method, falling back to PUT: {}", e.getMessage());
      }
      
      // If uploadFile didn't succeed, fall back to PUT
      if (!uploadSucceeded) {
        // Reached when upload was not tried, failed with a ServerOperationException, or any other
        // exception occurred; errors from the PUT itself reach the caller.
        performPutWrite(url, content);
      }
    }
  }
  
  /**
   * Performs a PUT request to write a file.
   *
   * @param url URL of the resource to modify.
   * @param content File content.
   * @throws IOException Thrown if the content write operation fails.
   */
  private void performPutWrite(URL url, byte[] content) throws IOException {
    // Prepare output entity.
    ByteArrayEntity outEntity = new ByteArrayEntity(content);
    // Sent as raw bytes so the server does not re-interpret the encoding of the content.
    outEntity.setContentType("application/octet-stream");

    HttpURLConnection connection = null;
    try {
      connection = performPutRequest(url.getPath(), url.getQuery(), outEntity);
      
      // Start polling
      ProjectViewPanel panel =
          ReviewContributeTasksPluginExtension.getProjectViewPanel();
      if (panel != null) {
        // Polling and listener notification happen only after the PUT returned without an
        // exception.
        panel.startStatusThread();
      }
      
      // Notify listeners that the file was written successfully
      if (fileWriteListener != null) {
        try {
          fileWriteListener.fileWritten(url);
        } catch (Exception e) {
          // Catch any exceptions to prevent interrupting file write operation
          log.warn("Error notifying file write listener: {}", e.getMessage());
        }
      }
    }
    finally{
      if (connection != null) {
        connection.disconnect();
      }
    }

  }
  
  /**
   * Checks if a file already exists on the server.
   *
   * @param url The URL of the file to check.
   * @return true if the file exists, false otherwise.
   */
  private boolean checkIfFileExists(URL url) {
    HttpURLConnection connection = null;
    try {
      // Use a GET request to check if the file exists
      connection = buildGetConnection(url.getPath(), url.getQuery());
      // Short timeouts keep a slow server from blocking the save for long before falling back to
      // "missing".
      connection.setConnectTimeout(2000); // 2 second timeout
      connection.setReadTimeout(2000);
      // A redirect is not followed, so it counts as an unexpected code and the file is treated as
      // missing.
      connection.setInstanceFollowRedirects(false);
      
      int responseCode = connection.getResponseCode();
      
      // 200 (OK) means file exists
      if (responseCode == HttpURLConnection.HTTP_OK) {
        return true;
      }
      
      // 404 (Not Found) means file doesn't exist
      if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
        return false;
      }
      
      if(log.isDebugEnabled()) {
        log.debug("Unexpected response code {} when checking file existence for URL: {}", responseCode, url);
      }
      
      // For other error codes, assume file doesn't exist
      return false;
    } catch (IOException e) {
      // If there's an error checking, assume file doesn't exist
      if(log.isDebugEnabled()) {
        log.debug("Error checking if file exists, assuming it doesn't: {}", e.getMessage());
      }
      return false;
    } finally {
      if (connection != null) {
        connection.disconnect();
      }
    }
  }
  
  /**
   * Extracts the project ID from the browser URL.
   * URL format: .../projects/{projectId}/ or .../projects/{projectName}/
   *
   * @param browserUrl The browser URL
   * @return The project ID (or project name), or null if not found
   */
  private String extractProjectIdFromBrowserUrl(URL browserUrl) {
    try {
      String path = browserUrl.getPath();
      int projectsIndex = path.indexOf("/projects/");
      if (projectsIndex < 0) {
        return null;
      }
      
      // For "/x/projects/p1/files" the slice is from index 10 to 12 (the next slash), giving "p1";
      // "/projects/p1" has no next slash and yields the rest.
      int startIndex = projectsIndex + "/projects/".length();
      int endIndex = path.indexOf("/", startIndex);
      
      if (endIndex > startIndex) {
        return path.substring(startIndex, endIndex);
      } else if (startIndex < path.length()) {
        return path.substring(startIndex);
      }
      
      // Reached for a path ending right after "/projects/", where no id follows.
      return null;
    } catch (Exception e) {
      log.debug("Error extracting project ID from URL: {}", e.getMessage());
      return null;
    }
  }
  
  /**
   * Extracts a query parameter value from the browser URL.
   *
   * @param browserUrl The browser URL
   * @param paramName The parameter name
   * @return The parameter value (decoded), or null if not found
   */
  private String extractQueryParamFromBrowserUrl(URL browserUrl, String paramName) {
    try {
      String query = browserUrl.getQuery();
      if (query != null) {
        String[] queryParts = query.split("&");
        for (String queryPart : queryParts) {
          // The "=" in the prefix keeps "path" from matching a parameter such as "pathX"; the
          // first match wins.
          if (queryPart.startsWith(paramName + "=")) {
            return URLDecoder.decode(queryPart.substring((paramName + "=").length()), StandardCharsets.UTF_8);
          }
        }
      }
      return null;
    } catch (Exception e) {
      log.debug("Error extracting {} from URL: {}", paramName, e.getMessage());
      return null;
    }
  }
  
  /**
   * Extracts the branch name (revision) from the browser URL.
   * URL format: .../article?path=articles/topic.dita&revision=feature%2Fupdate-topic-c
   *
   * @param browserUrl The browser URL
   * @return The branch name (decoded), or null if not found
   */
  private String extractBranchNameFromBrowserUrl(URL browserUrl) {
    return extractQueryParamFromBrowserUrl(browserUrl, "revision");
  }
  
  /**
   * Extracts the filename (path) from the browser URL.
   * URL format: .../article?path=articles/topic.dita&revision=...
   *
   * @param browserUrl The browser URL
   * @return The filename/path (decoded), or null if not found
   */
  private String extractFilenameFromBrowserUrl(URL browserUrl) {
    return extractQueryParamFromBrowserUrl(browserUrl, "path");
  }

  /**
   * Performs a PUT request using the builder pattern.
   *
   * @return Gets the sent connection.
   * @param outEntity a byte array entity with the content to send.
   * @throws IOException
   */
  private HttpURLConnection performPutRequest(String urlPath, String query, ByteArrayEntity outEntity) throws IOException {
    return connectionBuilderFactory.createBuilder()
        .setMethod(ConnectionType.PUT)
        .setPath(urlPath)
        .setQuery(query)
        .setEntity(outEntity)
        .build();
  }
  
  /**
   * Gets the file write listener.
   * 
   * @return The file write listener, or null if none is set.
   */
  public FileWriteListener getFileWriteListener() {
    return fileWriteListener;
  }
  
  /**
   * Sets the file write listener.
   * The listener will be notified when files are written.
   * 
   * @param fileWriteListener The listener to set, or null to remove it.
   */
  public void setFileWriteListener(FileWriteListener fileWriteListener) {
    this.fileWriteListener = fileWriteListener;
  }
}
