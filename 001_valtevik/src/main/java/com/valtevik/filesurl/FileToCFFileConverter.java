package com.valtevik.filesurl;

import java.net.MalformedURLException;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.basic.util.URLUtil;

/**
 * Converts file:/// URLs to cf-file:/// URLs.
 */
class FileToCFFileConverter {
  /**
   * Logger for logging.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(FileToCFFileConverter.class.getName());
  

  /**
   * The cf-file protocol prefix.
   */
  private static final String CF_FILE_PROTOCOL_PREFIX = "cf-";

  /**
   * Check if the the cf-file protocol file should be used instead of file.
   * 
   * @return <code>true</code> if the cf-file protocol file should be used instead of file.
   */
  public static boolean isCFFileProtocolFileUsed() {
    // Only the exact lowercase string "true" enables the cf-file protocol; an unset property,
    // "TRUE" or "yes" leave the plain file protocol in use.
    return "true".equals(System.getProperty("com.valtevik.use.cffile.protocol"));
  }

  /**
   * Compute the cf-file URL from the file protocol URL.
   * @param fileURL The file protocol URL.
   * 
   * @return The cf-file URL.
   */
  static URL getCFFileUrlFromFileUrl(URL fileURL) {
    // Defaults to the input, so URLs that are not on a local drive, or that fail to convert, come
    // back unchanged.
    URL converted = fileURL;
    
    try {
      if (URLUtil.isFromLocalDrive(fileURL)) {
        // The prefix goes in front of the whole external form, so "file:/C:/a.xml" becomes
        // "cf-file:/C:/a.xml".
        converted = new URL(CF_FILE_PROTOCOL_PREFIX + fileURL.toExternalForm());
      }
    } catch (MalformedURLException e) {
      // A malformed result is only logged, and the caller still gets the original file URL.
      LOGGER.error(e.getMessage(), e);
    }
    
    
    return converted;
  }
}
