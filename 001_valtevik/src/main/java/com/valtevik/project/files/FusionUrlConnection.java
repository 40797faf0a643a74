/*
 * Serves reads, writes and header lookups for a project URL by mapping it to a browser URL and
 * handing the work to the shared API client. Reads map the URL with a null marker and writes with
 * "log". Written bytes are held in memory and sent to the server only when the output stream is
 * closed.
 */
package com.valtevik.project.files;

import com.valtevik.files.ExceptionMapper;
import com.valtevik.files.FusionUrlUtil;
import com.valtevik.project.AuthenticationRequiredDialog;
import com.valtevik.tasks.connection.requests.NotAutenticatedException;
import com.valtevik.tasks.connection.requests.NotConnectedException;
import com.valtevik.ui.AWTUtil;
import com.valtevik.ui.MessagesProvider;
import com.valtevik.ui.UserInteractionHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.apache.commons.io.output.ByteArrayOutputStream;

/**
 * Implementation for the URLConnection class
 * for the Fusion protocol.
 */
public class FusionUrlConnection extends URLConnection {

  /**
   * The Fusion api client
   */
  private final FusionApiClient fusionApiClient;

  /**
   * Exception mapper
   */
  private final ExceptionMapper exceptionMapper = new ExceptionMapper(MessagesProvider.getInstance());

  protected FusionUrlConnection(URL fusionPrefixedUrl, FusionApiClient fusionApiClient) {
    super(fusionPrefixedUrl);

    this.fusionApiClient = fusionApiClient;
  }

  /**
   * Nothing to open here, because each stream or header call makes its own request through the
   * client.
   */
  @Override
  public void connect() throws IOException {
    // NOP
  }

  @Override
  public InputStream getInputStream() throws IOException {
    try {
      return fusionApiClient.read(FusionUrlUtil.getBrowserUrlFromFusionProjectUrl(url, null));
    } catch (NotConnectedException e) {
      // On a read that fails to connect, the sign-in dialog is queued on the event thread before
      // the mapped exception is thrown. The write path shows no dialog.
      AWTUtil.invokeLater(() -> new AuthenticationRequiredDialog(UserInteractionHelper.getDialogsParentFrame()).setVisible(true));
      throw exceptionMapper.toUserFriedlyException(e, url);
    } catch (NotAutenticatedException e) {
      throw exceptionMapper.toUserFriedlyException(e);
    }
  }

  @Override
  public OutputStream getOutputStream() throws IOException {
    // We return a new ByteArrayOutputStream
    // When this stream is closed we will have the contents written by native
    // support to URLConnection and we can write them via a HTTP request.
    return new ByteArrayOutputStream() {
      @Override
      public void close() throws IOException {
        super.close();

        try {
          // The whole buffer goes out at close. The client first checks whether the file exists,
          // then uses PUT or an upload with a PUT fallback.
          fusionApiClient.write(
              FusionUrlUtil.getBrowserUrlFromFusionProjectUrl(url, "log"),
              toByteArray());
        } catch (NotConnectedException e) {
          throw exceptionMapper.toUserFriedlyException(e, url);
        } catch (NotAutenticatedException e) {
          throw exceptionMapper.toUserFriedlyException(e);
        }
      }
    };
  }

  @Override
  public String getHeaderField(String name) {
    // The read-only flag is always reported as "false". Any header other than these two returns
    // null.
    if ("oxygen_read_only".equals(name)) {
      return "false";
    } else if ("ETag".equals(name)) {
      try {
        // Each call asks the server again. Request errors inside eTag are swallowed, and it
        // returns whatever value is cached, possibly null.
        return fusionApiClient.eTag(FusionUrlUtil.getBrowserUrlFromFusionProjectUrl(url, null));
      } catch (MalformedURLException e) {
        // Ignore it and return null
        return null;
      }
    }

    return null;
  }
}
