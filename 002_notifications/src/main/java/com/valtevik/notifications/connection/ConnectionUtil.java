/*
 * Opens an HTTP connection to a URL and returns the location the connection ends up at, with its
 * trailing slash matched to the input, throwing when a redirect answer leaves the URL unchanged.
 */
package com.valtevik.notifications.connection;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Connection utility.
 */
public class ConnectionUtil {

  /**
   * Logger
   */
  private static final Logger log = LoggerFactory.getLogger(ConnectionUtil.class);

  /**
   * Constructorul clasei.
   */
  private ConnectionUtil() {
    // Just a util class.
  }

  /**
   * Resolve location for the URL, keeping the trailing slash form of the given URL.
   */
  public static String resolveUrlLocation(String url) throws IOException {
    String toReturn = null;
    int responseCode = 0;
    URL serverURL = new URL(url);
    HttpURLConnection con = (HttpURLConnection) serverURL.openConnection();
    try {
      con.connect();
      responseCode = con.getResponseCode();
      // The connection's URL, read after connecting, is taken as the resolved location.
      toReturn = con.getURL().toExternalForm();
      
      if (url != null && url.endsWith("/") && !toReturn.endsWith("/")) {
        toReturn = toReturn + "/";
      } else if (url != null && !url.endsWith("/") && toReturn.endsWith("/")) {
        toReturn = toReturn.substring(0, toReturn.length() - 1);
      }

      // A 301 or 302 answer whose location still equals the input means the redirect was not
      // followed, so this is reported as an IOException.
      if (responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {
        if (toReturn.equals(url)) {
          throw new IOException("Cannot resolve redirected URL: " + url);
        }
      }

      if (log.isTraceEnabled()) {
        log.trace("URL " + url + " is resolved at " + toReturn);
      }
    } finally {
      // Runs in finally so the connection is released even when the redirect check throws.
      con.disconnect();
    }
    
    return toReturn;
  }
}
