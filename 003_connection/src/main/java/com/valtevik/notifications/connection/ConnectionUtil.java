package com.valtevik.notifications.connection;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Util for connection.
 */
public class ConnectionUtil {
  
  private static final Logger logger = LogManager.getLogger(ConnectionUtil.class.getName());

  /**
   * Resolve the URL location. If the end point is redirected, return the URL at the redirected location.
   * If not, return the same URL value.
   * @throws IOException When a connection cannot be made.
   */
  public static String resolveUrlLocation(String url) throws IOException {
    HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
    String toReturn;
    
    try {
    con.connect();
    
    // Reading the response code makes the connection follow redirects, so getURL() afterwards
    // gives the final location.
    int responseCode = con.getResponseCode();
    //Get the new URL
    toReturn = con.getURL().toExternalForm();
    
    // Match the caller's trailing slash so the equality check below compares like with like.
    if (url != null && url.endsWith("/") && !toReturn.endsWith("/")) {
      // Keep the slash as it was
      toReturn += "/";
    } else if (url != null && !url.endsWith("/") && toReturn.endsWith("/")) {
      // Keep the slash as it was
      toReturn = toReturn.substring(0, toReturn.length() - 1);
    }
    
    // A 301 or 302 that still reports the requested URL means the redirect was not followed, so
    // the target stays unknown.
    if ((responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_MOVED_TEMP)
        && toReturn.equals(url)) {
      throw new IOException("Cannot resolve redirected URL: " + url);
    }
    if(logger.isTraceEnabled()) {
      logger.trace("URL " + url + " is resolved at " + toReturn);
    }
    } finally {
      // Runs on the thrown redirect error too.
      con.disconnect();
    }
    return toReturn;
  }

  private ConnectionUtil() {
    // Hide constructor
  }
}
