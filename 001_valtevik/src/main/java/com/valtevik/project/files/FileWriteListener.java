package com.valtevik.project.files;

import java.net.URL;

/**
 * Listener for file write notifications.
 * Allows other components to be notified when files are written.
 */
public interface FileWriteListener {
  
  /**
   * Called when a file has been written to the server.
   * This method is called after the file has been uploaded.
   * 
   * @param fusionUrl The browser URL of the file that was written
   */
  void fileWritten(URL fusionUrl);
}
