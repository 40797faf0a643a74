package com.valtevik.tasks.connection.getchanges;

import java.io.File;

/**
 * A local file that must receive changes is read-only. The caller asks the user to make it
 * writable and tries again.
 */
public class ReadOnlyFileCannotBeUpdatedException extends Exception {

  /**
   * The read-only file.
   */
  private final File readOnlyFile;

  /**
   * Constructor.
   * 
   * @param readOnlyFile The read-only file.
   */
  public ReadOnlyFileCannotBeUpdatedException(File readOnlyFile) {
    // The path becomes the message, so a log or a generic error display still names the file. A
    // null file fails here.
    super(readOnlyFile.getPath());
    // Kept so the caller can make exactly this file writable before trying again.
    this.readOnlyFile = readOnlyFile;
  }

  /**
   * @return The read-only file.
   */
  public File getReadOnlyFile() {
    return readOnlyFile;
  }
}
