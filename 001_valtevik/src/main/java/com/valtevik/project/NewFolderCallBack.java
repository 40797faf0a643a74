package com.valtevik.project;

/**
 * Callback for a new folder created in the project tree.
 */
public interface NewFolderCallBack {
  /**
   * Called when a new folder was created.
   * 
   * @param createdFolderName the path of the new folder.
   */
  public void newFolderWascreated(String createdFolderName);
}
