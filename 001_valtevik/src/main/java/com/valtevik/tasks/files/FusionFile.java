package com.valtevik.tasks.files;

import com.google.common.annotations.VisibleForTesting;
import com.valtevik.files.FusionUrlUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;

import ro.sync.basic.util.URLUtil;

/**
 * A file inside a Fusion task.
 * 
 *
 */
public class FusionFile {

  /**
   * The local task id.
   */
  private final String taskId;
  
  /**
   * The encoded path of the file inside the task. 
   */
  private final String encodedPath;

	/**
	 * The  path of the file inside the task. 
	 */
  private final String path;
  
  /**
   * Constructor.
   * 
   * @param taskId The local task id.
   * @param encodedPath The encoded path of the file inside the task. 
   */
  @VisibleForTesting
  FusionFile(String taskId, String encodedPath) {
    this.taskId = taskId;
    this.encodedPath = encodedPath;
    // The decoded path is computed once; it is the form compared with server paths.
    this.path = URLUtil.decodeURIComponent(encodedPath);
  }
  
  /**
   * Get the file path inside the task.
   * 
   * @return The file path inside the task.
   */
  public String getPath() {
    return path;
  }
  
  /**
   * Get the task id.
   * 
   * @return The task id.
   */
  public String getTaskId() {
    return taskId;
  }
  
  /**
   * Create a file from its browser URL.
   * 
   * @param browserOrPrefixedFileUrl URL of the file as shown in the browser.
   * @return The new file.
   * @throws MalformedURLException In case the URL is not valid.
   */
  public static FusionFile fromBrowserUrl(URL browserOrPrefixedFileUrl) throws MalformedURLException {
    
    String path = browserOrPrefixedFileUrl.getPath();
    // Group 1 of the pattern is the task id and group 2 the still encoded file path.
    final Matcher m = FusionUrlUtil.TASK_BROWSER_URL_FILE_PATH_PATTERN.matcher(path);
		if (m.find()) {
			String taskId = m.group(1);
			String encodedFilePath = m.group(2);
			return new FusionFile(taskId, encodedFilePath);
		} else {
			// A path the pattern does not match cannot be mapped to a task file.
			throw new MalformedURLException();
		}
  }
  
  /**
   * Get the Oxygen description URL for this file. The URL is also
   * user friendly.
   * 
   * Ex: rest://platform/dce61855-8615-4f32-a0db-b4cf9155aa5d/HEAD/test_cw-oct_25.ditamap
   *     rest://platform/mytask-today/HEAD/A/README.md
   * 
   * @return The URL of the file stored in Oxygen.
   */
  public String getOxyUrl() {
    // Replace ~ with its percent encoding.
    String fixedUpUrl = encodedPath.replace("~", "%7E");
    
    // Files are always addressed on the HEAD revision.
    return "rest://platform/" + getTaskId() + "/HEAD" + "/" + fixedUpUrl;
  }
}
