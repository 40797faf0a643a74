package com.valtevik.tasks.connection.requests;

import com.valtevik.connection.ServerRequestHandlerUtil;
import com.valtevik.connection.operation.OperationType;
import com.valtevik.connection.operation.exception.AuthDataExpiredException;
import com.valtevik.connection.operation.exception.ServerOperationException;
import com.valtevik.connection.operation.exception.ServerRequestException;
import com.valtevik.tasks.util.ExceptionInfoUtil;
import com.valtevik.ui.MessagesProvider;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Optional;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.basic.util.URLUtil;

/**
 * Builds connections for server request operations.
 * 
 */
public class ServerUrlConnectionBuilderImpl implements ServerUrlConnectionBuilder {
  /**
   * Logger for logging.
   */
  private static final Logger log = LoggerFactory.getLogger(ServerUrlConnectionBuilderImpl.class);
  
  /**
   * Default connection timeout in milliseconds.
   */
  private static final int DEFAULT_CONNECT_TIMEOUT = 30_000;
  /**
   * Default read timeout in milliseconds used if client does not ask for something specific.
   */
  private static final int DEFAULT_READ_TIMEOUT = 60_000;
  
  /**
   * Maximum number of retry attempts for connection failures
   */
  private static final int MAX_RETRY_ATTEMPTS = 2;
  /**
   * Server URL provider, used to build the final server connection URL.
   */
  private ServerUrlProvider serverUrlProvider;
  /**
   * The path to send the request to.
   */
  private String path;
  /**
   * The query parameters to append at the end of the url.
   */
  private String query;
  /**
   * HTTP method for the current connection that will be built.
   */
  private ConnectionType httpMethod;
  /**
   * The body of the current POST request.
   */
  private HttpEntity entity;
  /**
   * If set, used the override the read timeout. Otherwise a predefined value is used.
   */
  private Integer imposedReadTimeout;
  
  /**
   * Empty bearer token provider implementation.
   */
  private static final class EmptyBearerTokenProvider implements BearerTokenProvider {
    @Override
    public Optional<String> getAccessToken() {
      return Optional.empty();
    }

    @Override
    public void refreshAuthentication(OperationType operationType) {
      // empty implementation
    }
  }

  /**
   * Object used to retrieve a bearer token.
   */
  private BearerTokenProvider bearerTokenSupplier = new EmptyBearerTokenProvider();
  
  /**
   * Constructor for the server URL connection builder implementation.
   * 
   * @param serverUrlProvider server URL provider to configure at minimum.
   */
  public ServerUrlConnectionBuilderImpl(ServerUrlProvider serverUrlProvider) {
    this.serverUrlProvider = serverUrlProvider;
  }

  @Override
  public HttpURLConnection build() throws IOException {
    // The path is appended verbatim to the server URL, so a null path becomes the text "null" in
    // the URL and callers are expected to set it before building.
    String serverRequestURL = getServerRequestURL(path);
    try {
      return openConnection(serverRequestURL, null);
    } catch (AuthDataExpiredException e) {
      // An expired token that survives every retry is reported as not authenticated; any other
      // request failure is surfaced as a plain IOException.
      throw new NotAutenticatedException(e);
    } catch (ServerRequestException e) {
      throw new IOException(e);
    }
  }
  
  @Override
  public ServerUrlConnectionBuilderImpl setPath(String path) {
    this.path = path;
    return this;
  }
  
  @Override
  public ServerUrlConnectionBuilderImpl setQuery(String query) {
    this.query = query;
    return this;
  }
  
  @Override
  public ServerUrlConnectionBuilderImpl setMethod(ConnectionType httpMethod) {
    this.httpMethod = httpMethod;
    return this;
  }
  
  @Override
  public ServerUrlConnectionBuilderImpl setEntity(HttpEntity entity) {
    this.entity = entity;
    return this;
  }
  
  @Override
  public ServerUrlConnectionBuilderImpl setTimeout(Integer timeout) {
    this.imposedReadTimeout = timeout;
    return this;
  }

  @Override
  public ServerUrlConnectionBuilderImpl setBearerTokenSupplier(BearerTokenProvider bererTokenSupplier) {
    this.bearerTokenSupplier = bererTokenSupplier;
    return this;
  }
  
  /**
   * Opens a connection for the given request URL.
   * 
   * @param connectionURLString Connection URL string.
   * @param operationType The type of current operation.
   * 
   * @return The created HTTP connection.
   * 
   * @throws ServerRequestException If something goes wrong with the current request.
   */
  HttpURLConnection openConnection(final String connectionURLString, OperationType operationType) 
      throws ServerRequestException {
    try {
      return ServerRequestHandlerUtil.openServerConnection(() -> {
        // The retry loop runs inside the handler's callback, so every attempt, refresh and delay
        // happens within one openServerConnection call.
        int retryCount = 0;
        IOException lastException = null;
        
        // With MAX_RETRY_ATTEMPTS at 2, the loop allows at most three attempts: the first one plus
        // two retries.
        while (retryCount <= MAX_RETRY_ATTEMPTS) {
          try {
            return openServerConnection(connectionURLString, operationType);
          } catch (AuthDataExpiredException e) {
            if (log.isDebugEnabled()) {
              log.debug("Authentication expired, refreshing token (attempt {})", retryCount + 1);
            }
            // The token is refreshed before the next attempt so that it sends a new Authorization
            // header; the third expiry in a row is rethrown unchanged.
            bearerTokenSupplier.refreshAuthentication(operationType);
            retryCount++;
            if (retryCount > MAX_RETRY_ATTEMPTS) {
              throw e;
            }
          } catch (ServerOperationException e) {
            // Check if this is a connection failure that should be retried
            // (NoHttpResponseException, IOException wrapped in ServerOperationException, etc.)
            if (isConnectionFailure(e) && retryCount < MAX_RETRY_ATTEMPTS) {
              if (log.isDebugEnabled()) {
                log.debug("Connection failure detected, attempting retry {}/{}: {}", 
                    retryCount + 1, MAX_RETRY_ATTEMPTS, e.getMessage());
              }
              
              // Store the IOException for potential final failure
              lastException = getIOExceptionFromException(e);
              
              // Refresh authentication before retry
              if (lastException != null) {
                try {
                  // A refresh failure here is only logged, because the retry is driven by the
                  // connection error and not by the credentials.
                  bearerTokenSupplier.refreshAuthentication(operationType);
                } catch (Exception refreshEx) {
                  if (log.isDebugEnabled()) {
                    log.debug("Failed to refresh authentication during retry", refreshEx);
                  }
                }
              }
              
              retryCount++;
              
              // Add a small delay before retry
              try {
                // The delay is 500 ms times the new count: 500 ms before the first retry and 1000
                // ms before the second.
                Thread.sleep(500 * retryCount); // Progressive delay: 500ms, 1000ms
              } catch (InterruptedException ie) {
                // The interrupt flag is restored so that callers can still see the interruption
                // after it is wrapped.
                Thread.currentThread().interrupt();
                throw new ServerOperationException(operationType, ie);
              }
            } else {
              throw e;
            }
          }
        }
        
        // If we exhausted all retry attempts, throw the last exception or a generic one
        if (lastException != null) {
          throw new ServerOperationException(operationType, lastException);
        } else {
          throw new ServerOperationException(operationType, 
              "Failed to establish connection after " + (MAX_RETRY_ATTEMPTS + 1) + " attempts");
        }
      });
    } catch (ServerRequestException e) {
      // Request exceptions, including auth expiry, keep their own type so that build() can map
      // them; anything else thrown from the callback is wrapped.
      throw e;  // Just re-throw server request exceptions
    } catch (Exception e) {
      throw new ServerOperationException(operationType, e);  // Wrap other exceptions
    }
  }
  
  /**
   * Checks if the exception represents a connection failure that should be retried.
   * This includes the state where the client fails to receive a response (NoHttpResponseException).
   * 
   * @param e The ServerOperationException to check
   * @return true if this is a connection failure that should be retried
   */
  private boolean isConnectionFailure(ServerOperationException e) {
    // Check for common connection failure messages in the original exception
    Exception originalEx = e.getOriginalException();
    // Matching is by message text and class name, so failures whose wording differs from these
    // phrases are not retried.
    if (originalEx instanceof IOException) {
      IOException ioEx = (IOException) originalEx;
      String message = ioEx.getMessage();
      if (message != null) {
        String lowerMessage = message.toLowerCase();
        return lowerMessage.contains("failed to respond") ||
               lowerMessage.contains("nohttpresponse") ||
               lowerMessage.contains("connection reset") ||
               lowerMessage.contains("connection timed out") ||
               lowerMessage.contains("connection refused");
      }
      // Also check exception class name
      String className = ioEx.getClass().getName();
      // The class-name check is reached only when the message is null, because a non-null message
      // returns earlier.
      if (className.contains("NoHttpResponseException")) {
        return true;
      }
    }
    
    return false;
  }
  
  /**
   * Extracts the IOException from a ServerOperationException if present.
   * 
   * @param e The ServerOperationException
   * @return The IOException or null if not present
   */
  private IOException getIOExceptionFromException(ServerOperationException e) {
    Exception originalEx = e.getOriginalException();
    if (originalEx instanceof IOException) {
      return (IOException) originalEx;
    }
    
    // The cause is checked as a fallback when the original exception is not an IOException.
    Throwable cause = e.getCause();
    if (cause instanceof IOException) {
      return (IOException) cause;
    }
    
    return null;
  }
  
  /**
   * Opens a server connection using the specified URL. If anything goes wrong the connection is disposed before returning the error.
   * 
   * @param connectionURLString Connection URL string.
   * @param operationType The type of current operation.
   * 
   * @return The HTTP connection.
   * 
   * @throws ServerRequestException
   */
  HttpURLConnection openServerConnection(final String connectionURLString, OperationType operationType) throws ServerRequestException {
    HttpURLConnection conn = null;
    // This flag stays true until every check has passed, so the finally block disconnects on any
    // exception or early throw.
    boolean exceptionThrown = true;
    try {
      URL connectionURL = new URL(connectionURLString);
      conn = (HttpURLConnection) connectionURL.openConnection();
      conn.setConnectTimeout(DEFAULT_CONNECT_TIMEOUT);
      if (imposedReadTimeout != null) {
        conn.setReadTimeout(imposedReadTimeout);
      } else {
        conn.setReadTimeout(DEFAULT_READ_TIMEOUT);
      }
      
      // httpMethod must have been set first; otherwise this line throws a NullPointerException,
      // which the IOException handler does not catch.
      conn.setRequestMethod(httpMethod.toString());
      Optional<String> bearerToken = bearerTokenSupplier.getAccessToken();
      if (bearerToken.isPresent()) {
        conn.setRequestProperty("Authorization", "Bearer " + bearerToken.get());
      }

      conn.setDoInput(true);
      if (httpMethod != ConnectionType.GET) {
        // Every method except GET is sent with this marker header.
        conn.setRequestProperty("X-Requested-With", "CFP");
      }
      
      HttpEntity entity = this.entity;
      if (httpMethod == ConnectionType.POST && entity == null) {
        // A POST without an entity still sends an empty body, so the output path is always used
        // and a Content-length is set.
        entity = new StringEntity("");
      }

      // Write the parameters
      if (entity != null) {
        try {
          writeToConnection(entity, conn);
        } catch (IOException error) {
          // Write failures are mapped the same way as response codes, so a 410 or 401 during
          // upload gives the same exception type.
          int errorCode = ExceptionInfoUtil.getReasonCode(error);
          if (isUploadToDeletedAccount(operationType, errorCode)) {
            throw new UploadToDeletedAccountException();
          } else if (errorCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
            throw new AuthDataExpiredException();
          } else {
            throw error;
          }
        }
      }

      // Read the response
      int responseCode = conn.getResponseCode();
      // A 401 is checked before the success test so that openConnection can refresh the token and
      // retry.
      if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
        throw new AuthDataExpiredException();
      }
      
      // Only 200 and 204 count as success; any other status, including other 2xx codes and
      // redirects, fails the request.
      if (!isSuccess(responseCode)) {
        if (isUploadToDeletedAccount(operationType, responseCode)) {
          throw new UploadToDeletedAccountException();
        }
        
        throwExceptionForFailedRequest(operationType, conn, responseCode);
      }
      exceptionThrown = false;
    } catch (IOException e) {
      throw new ServerOperationException(operationType, e);
    } finally {
      // Prevent connection leaks in case of exceptions.
      if (exceptionThrown) {
        URLUtil.disconnect(conn);
      }
    }
    
    // On success the connection stays open and the caller becomes responsible for reading and
    // disconnecting it.
    return conn;
  }

  private boolean isUploadToDeletedAccount(OperationType operationType, int responseCode) {
    // A 410 means a deleted account only for task uploads; for other operations it is handled as a
    // generic failure.
    return responseCode == HttpURLConnection.HTTP_GONE
        && operationType == OperationType.UPLOAD_TASK;
  }

  private boolean isSuccess(int responseCode) {
    return responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_NO_CONTENT;
  }

  private void writeToConnection(HttpEntity entity, HttpURLConnection conn) throws IOException {
    // Build the post parameters
    conn.setDoOutput(true);

    setContentType(entity, conn);
    conn.setRequestProperty("Connection", "Keep-Alive");
    // The length comes from the entity, and an entity of unknown length reports -1 here.
    conn.addRequestProperty("Content-length", "" + entity.getContentLength());
    OutputStream os = conn.getOutputStream();
    
    // A write error takes precedence over an error from closing the stream, so the first failure
    // is the one reported.
    IOException error = null;
    try {
      entity.writeTo(os);
    } catch (IOException e) {
      error = e;
    } finally {
      try {
        os.close();
      } catch (IOException e) {
        if (error == null) {
          error = e;
        }
      }
      if (error != null) {
        throw error;
      }
    }
  }

  private void setContentType(HttpEntity entity, HttpURLConnection conn) {
    if (entity instanceof StringEntity) {
      // Every StringEntity is sent as form-encoded, whatever content type the entity itself
      // declares.
      conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
    } else {
      // Non-string entities must declare a content type; otherwise getContentType() returns null
      // and this line fails.
      conn.addRequestProperty(entity.getContentType().getName(), entity.getContentType().getValue());
    }
  }

  private void throwExceptionForFailedRequest(OperationType operationType, HttpURLConnection conn, int responseCode) 
      throws ServerOperationException {
    // Try to read diagnostic information
    try {
      // The response body is read and discarded, and any error while reading it is ignored, so the
      // thrown exception does not depend on it.
      ServerRequestHandlerUtil.getResponseFromConnection(conn);
    } catch (Exception e) {
      // Ignore
    }

    // A response code of -1 or 0 means no valid HTTP status was received, so the user sees the
    // unreachable-server message.
    boolean serverCannotBeReached = responseCode == -1 || responseCode == 0;
    String message =  serverCannotBeReached
        ? MessagesProvider.getInstance().getMessage("server_cannot_be_reached")
            : "Request failed for \"" + conn.getURL() + "\"";
    throw new ServerOperationException(operationType, message);
  }

  /**
   * Returns the url to make the request to in the server.
   * 
   * @param relativeRequestURL The remaining part of the url.
   * @return the URL String
   */
  private String getServerRequestURL(String relativeRequestURL) throws IOException {
    Optional<String> serverURL = serverUrlProvider.getServerUrlInUse();
    if (serverURL.isPresent() && !serverURL.get().isEmpty()) {
      String serverUrlValue = serverURL.get();
      if (serverUrlValue.endsWith("/")) {
        // Remove / from the end.
        serverUrlValue = serverUrlValue.substring(0, serverUrlValue.length() - 1);
      }
      StringBuilder queryBuilder = new StringBuilder(serverUrlValue);
      queryBuilder.append(relativeRequestURL);
      if (query != null && !query.isEmpty()) {
        // The query is joined with "&" when the path already has one, so "/a?x=1" with query "y=2"
        // gives "/a?x=1&y=2".
        if (relativeRequestURL.contains("?")) {
          queryBuilder.append("&");
        } else {
          queryBuilder.append("?");
        }
        queryBuilder.append(query);
      }
      
      return queryBuilder.toString();
    }
    
    // A missing or empty server URL fails before any connection is attempted.
    throw new NotConnectedException();
  }
}
