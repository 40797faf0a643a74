package com.valtevik.tasks.connection.getchanges;

import java.io.File;
import java.net.URL;

import ro.sync.diff.merge.api.MergedFileState;

/**
 * Apply the Get Changes to a file. 
 *
 */
public class GetChangesHandler {
  
  /**
   * Apply the Get Changes to a external resource (URL).
   * 
   * @param result The result of the merge.
   * @param newContentFile The file with the new content.
   * @param externalResourceURL The URL of the external resource.
   * 
   * @throws GetChangesOperationException Failed to apply the changes.
   */
  public void applyChangesToExternalResource(
      MergedFileState result, File newContentFile, URL externalResourceURL) throws GetChangesOperationException {
    GetChangesHandlerUtil.applyChangesToExternalResource(result, newContentFile, externalResourceURL);
  }

  /**
   * Apply the Get Changes to a regular file file.
   * 
   * @param result The result of the merge.
   * @param newContentFile The file with the new content.
   * @param changedFileURL The URL of the changed file from workspace.
   * 
   * @return <code>true</code> if the file must be open after the update, <code>false</code> if the file
   *    is closed and should not be open.
   * 
   * @throws GetChangesOperationException Failed to apply the changes.
   * @throws ReadOnlyFileCannotBeUpdatedException The file to update is read-only.
   */
  public boolean applyChangesToFile(MergedFileState result, File newContentFile, URL changedFileURL) 
      throws GetChangesOperationException, ReadOnlyFileCannotBeUpdatedException {
    return GetChangesHandlerUtil.applyChangesToFile(result, newContentFile, changedFileURL);
  }
}
