package com.valtevik.filesurl;

import java.net.URL;

/**
 * Provider for URLs for source files in tasks.
 * It can decide whether the file will be accessed via the standard file protocol or the cf-file protocol.
 */
public class TaskSourceFilesURLsProvider {
  /**
   * 
   * @param fileURL A source file URL.
   * 
   * @return The real URL which can be opened.
   */
  public URL getAccessURLForTaskSourceFile(URL fileURL) {
    // The URL is only converted while the cf-file system property is set to "true"; otherwise it
    // is returned as is.
    URL realURL = fileURL;
    
    if (FileToCFFileConverter.isCFFileProtocolFileUsed()) {
      // Non-local URLs come back from the converter unchanged.
      realURL = FileToCFFileConverter.getCFFileUrlFromFileUrl(fileURL);
    }
    
    return realURL;
  }
}
