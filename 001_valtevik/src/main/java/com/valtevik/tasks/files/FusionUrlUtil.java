package com.valtevik.tasks.files;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Pattern;

/**
 * Utilities for Fusion protocol formatted URL.
 *
 */
public class FusionUrlUtil {

  /**
   * Protocol prefix when integrated with Fusion.
   */
  private static final String FUSION_PROTOCOL_PREFIX = "fusion-";

  /**
   * Used to check that the browser URL has the correct path for the URL streamer.
   */
  public static final Pattern BROWSER_URL_FILE_PATH_PATTERN = Pattern.compile("/tasks/([^/]+)/edit/(.*)");

  /**
   * Check if aProtocol contains fusion prefix.
   * 
   * @param aProtocol The protocol.
   * @return true if it's fusion protocol
   */
  public static boolean isFusionProtocol(String aProtocol) {
    // Throws NullPointerException on a null protocol. Any protocol starting with "fusion-"
    // matches, e.g. "fusion-http" and "fusion-https".
    return aProtocol.startsWith(FUSION_PROTOCOL_PREFIX);
  }
  
  /**
   * Creates an internal fusion-...url.
   *  
   * @param browserUrl Provided by the integrated browser.
   * @return The same URL augmented with Fusion prefix.
   * @throws MalformedURLException If the resulting URL is not valid.
   */
  public static URL getFusionUrlFromBrowserUrl(URL browserUrl) throws MalformedURLException {
    return new URL(FUSION_PROTOCOL_PREFIX + browserUrl.toExternalForm());
  }
  
  /**
   * Checks that the browser URL has the correct path.
   * 
   * @param browserUrl Provided by the internal web browser.
   * 
   * @return <code>true</code> if the browser URL has a correct path.
   */
  public static boolean hasCorrectPathFormat(URL browserUrl) {
    // matches() requires the whole path, so the path must start with "/tasks/", have a non-empty
    // segment without "/", then "/edit/". A context prefix like "/web/tasks/..." does not match.
    return BROWSER_URL_FILE_PATH_PATTERN.matcher(browserUrl.getPath()).matches();
  }
}
