/*
 * Serves the contents of a Fusion-prefixed URL through FusionApiClient. The URL is parsed into a
 * FusionFile on every read and on every write. Reads stream the server response directly. Writes
 * are buffered in memory and sent in one request when the stream is closed. Not-connected and
 * not-authenticated failures are turned into user-friendly exceptions.
 */
package com.valtevik.tasks.files;

import com.valtevik.files.ExceptionMapper;
import com.valtevik.tasks.connection.requests.NotAutenticatedException;
import com.valtevik.tasks.connection.requests.NotConnectedException;
import com.valtevik.ui.MessagesProvider;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import org.apache.commons.io.output.ByteArrayOutputStream;

/**
 * Gets/sets access to a file stored on a Fusion server.
 *  
 */
class FusionUrlConnection extends URLConnection {

  /**
   * File API.
   */
  private final FusionApiClient fusionApiClient;
  
  /**
   * Transforms exceptions thrown in user friendly ones with localized messages.
   */
  private final ExceptionMapper exceptionMapper = new ExceptionMapper(MessagesProvider.getInstance());

  /**
   * Constructor.
   * 
   * @param fusionPrefixedUrl The Fusion prefixed URL.
   * @param fusionApiClient Fusion API client.
   */
  protected FusionUrlConnection(URL fusionPrefixedUrl, FusionApiClient fusionApiClient) {
    super(fusionPrefixedUrl);
    this.fusionApiClient = fusionApiClient;
  }

  /**
   * Nothing is opened here because each stream call issues its own request.
   */
  @Override
  public void connect() throws IOException {
    // NOOP
  }
  
  @Override
  public InputStream getInputStream() throws IOException {
    // If the URL path does not match the task file pattern, this throws MalformedURLException, an
    // IOException, before any request is made.
    FusionFile file = FusionFile.fromBrowserUrl(url);
    try {
      return fusionApiClient.read(file);
    } catch (NotConnectedException e) {
      // Only the not-connected case passes the URL to the mapper. The not-authenticated case below
      // does not.
      throw exceptionMapper.toUserFriedlyException(e, url);
    } catch (NotAutenticatedException e) {
      throw exceptionMapper.toUserFriedlyException(e);
    }
  }

  @Override
  public OutputStream getOutputStream() throws IOException {
    // Nothing is uploaded while writing. Each call to close sends the whole buffer, so a caller
    // that never closes writes nothing to the server.
    return new ByteArrayOutputStream() {

      @Override
      public void close() throws IOException {
        super.close();
        FusionFile file = FusionFile.fromBrowserUrl(url);
        try {
          fusionApiClient.write(file, this.toByteArray());
        } catch (NotConnectedException e) {
          throw exceptionMapper.toUserFriedlyException(e, url);
        } catch (NotAutenticatedException e) {
          throw exceptionMapper.toUserFriedlyException(e);
        } 
      }
    };
  }
}
