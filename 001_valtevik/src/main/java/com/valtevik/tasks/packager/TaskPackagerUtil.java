package com.valtevik.tasks.packager;

import java.net.MalformedURLException;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maps the paths of a task package to the task files.
 */
public class TaskPackagerUtil {

  /**
   * Logger for logging.
   */
  private static final Logger log = LoggerFactory.getLogger(TaskPackagerUtil.class);

  /**
   * Utility class.
   */
  private TaskPackagerUtil() {
  }

  /**
   * Resolves a path of the task package against the local base of the task.
   * 
   * @param localBaseURLString The local base URL. <code>null</code> for remote tasks, whose paths are absolute URLs.
   * @param relPath            The path in the package, relative to the local base.
   * 
   * @return The absolute URL, or <code>null</code> if it cannot be determined.
   */
  public static String getTaskResourceAbsoluteURL(String localBaseURLString, String relPath) {
    String absoluteURL = null;
    try {
      if (localBaseURLString == null) {
        absoluteURL = new URL(relPath).toExternalForm();
      } else {
        // Without the trailing slash, URL resolution replaces the last segment of the base:
        // "file:/a/b" with "c.xml" gives "file:/a/c.xml" instead of "file:/a/b/c.xml".
        String base = localBaseURLString.endsWith("/") ? localBaseURLString : localBaseURLString + "/";
        absoluteURL = new URL(new URL(base), relPath).toExternalForm();
      }
    } catch (MalformedURLException e) {
      // A malformed base or path gives null instead of an exception, so callers must handle null.
      log.debug(e.getMessage(), e);
    }
    return absoluteURL;
  }
}
