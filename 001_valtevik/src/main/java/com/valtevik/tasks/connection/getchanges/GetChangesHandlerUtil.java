package com.valtevik.tasks.connection.getchanges;

import com.valtevik.tasks.ReviewContributeTasksPluginExtension;
import com.valtevik.ui.MessagesProvider;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.text.MessageFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.basic.io.FileSystemUtil;
import ro.sync.basic.util.URLUtil;
import ro.sync.diff.merge.api.MergedFileState;
import ro.sync.diff.merge.api.MergedFileState.MergeStatus;

/**
 * Apply the Get Changes to a file. 
 *
 */
public class GetChangesHandlerUtil {
  /**
   * Debug logger.
   */
  private static final Logger logger = LoggerFactory.getLogger(GetChangesHandlerUtil.class);
  
  /**
   * Utility class.
   */
  private GetChangesHandlerUtil() {
  }
  
  /**
   * Apply the Get Changes to a external resource (URL).
   * 
   * @param result The result of the merge.
   * @param newContentFile The file with the new content.
   * @param externalResourceURL The URL of the external resource.
   * 
   * @return <code>true</code> if the external resource was updated.
   * 
   * @throws CannotCreateExternalResourceException The resource was added and cannot be created at its URL.
   * @throws GetChangesOperationException Failed to apply the changes.
   */
  public static boolean applyChangesToExternalResource(
      MergedFileState result, File newContentFile, URL externalResourceURL) throws GetChangesOperationException {
    
    // External resources can only be modified in place: an added or deleted status is rejected
    // with an exception rather than creating or removing the resource.
    MergeStatus fileModifiedStatus = result.getFileModifiedStatus();
    
    // The check avoids building the message and the URL description when debug is off.
    if (logger.isDebugEnabled()) {
      logger.debug("Apply \"Get Changes\" for external resource: " 
          + URLUtil.getDescription(externalResourceURL)
          + " status: " + fileModifiedStatus);
    }
    
    boolean updated = false;
    // No default branch, so any status other than these four is silently ignored and nothing is
    // applied.
    switch (fileModifiedStatus) {
    case ADDED:
      // A dedicated subclass lets the caller tell an added resource apart from the other failures.
      throw new CannotCreateExternalResourceException(getCannotCreateExternalResourceExceptionMsg(externalResourceURL));
    case DELETED:
      // A DELETED status uses the same message as a failed file delete, built from the URL
      // description instead of a path.
      throw new GetChangesOperationException(
          getFileCannotBeDeletedExceptionMsg(URLUtil.getDescription(externalResourceURL)));
    case MODIFIED:
      updateExternalResourceContent(newContentFile, externalResourceURL);
      // updated is set only after the write returned; a failed write throws instead.
      updated = true;
      break;
    case UNMODIFIED:
      // If the file content remained the same nothing should be done.
      break;
    }
    return updated;
  }
  
  /**
   * Update the external resource content.
   * 
   * @param newContentFile New content.
   * @param externalResourceURL The external resource URL.
   * 
   * @throws GetChangesOperationException Failed to apply changes.
   */
  private static void updateExternalResourceContent(File newContentFile, URL externalResourceURL)
      throws GetChangesOperationException {
    if (logger.isDebugEnabled()) {
      logger.debug("Update. New content file: " + newContentFile.getPath());
    }
    // The new content is written through the URL handler of the resource.
    try {
      // getOutputStream needs doOutput to be true, so this must be set before the stream is asked
      // for.
      URLConnection connection = externalResourceURL.openConnection();
      connection.setDoOutput(true);
      // The stream is closed even when the copy fails. A failure while closing is caught below as
      // well.
      try (OutputStream out = connection.getOutputStream()) {
        Files.copy(newContentFile.toPath(), out);
      }
    } catch (IOException e) {
      logger.error(e.getMessage(), e);
      // The original IOException is kept as the cause, and the message names the URL description.
      throw new GetChangesOperationException(
          MessageFormat.format(
              MessagesProvider.getInstance().getMessage("file_cannot_be_updated"), 
              URLUtil.getDescription(externalResourceURL)), e);
    }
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
  public static boolean applyChangesToFile(MergedFileState result, File newContentFile, URL changedFileURL) 
      throws GetChangesOperationException, ReadOnlyFileCannotBeUpdatedException {
    // The URL is mapped to a local file before the status is examined, so the debug log below and
    // every branch use that resolved file.
    File changedFile = ReviewContributeTasksPluginExtension.getPluginWorkspaceAccess().
        getUtilAccess().locateFile(changedFileURL);
    
    MergeStatus fileModifiedStatus = result.getFileModifiedStatus();
    
    if (logger.isDebugEnabled()) {
      logger.debug("Apply \"Get Changes\" for file: "
          + changedFile.getPath() + " status: "
          + fileModifiedStatus);
    }
    
    // Only a successful MODIFIED update returns true here. The ADDED branch takes the result of
    // createFile, which always returns false when it returns at all.
    boolean canBeOpened = false;
    switch (fileModifiedStatus) {
    case ADDED:
      // Only applies if the file is closed.
      canBeOpened = createFile(newContentFile, changedFile);
      break;
    case DELETED:
      // Only applies if the file is closed.
      deleteFile(changedFile);
      break;
    case MODIFIED:
      // A modified file is only overwritten if it already exists. A missing file fails with the
      // "file not found" variant of the update message instead of being created.
      if (changedFile.exists()) {
        // A read-only target throws ReadOnlyFileCannotBeUpdatedException from updateFileContent,
        // and the caller receives it unchanged.
        updateFileContent(newContentFile, changedFile);
        canBeOpened = true;
      } else {
        throw new GetChangesOperationException(getFileCannotBeUpdatedExceptionMsg(changedFile, true));
      }
      break;
    case UNMODIFIED:
      // If the file content remained the same nothing should be done.
      break;
    }
    return canBeOpened;
  }


  /**
   * Create a new file in the local file system and update it's content.
   * 
   * @param fileToCopyContentFrom The file with the content to add in the created file.
   * @param fileToCreate The file to create.
   * 
   * @return <code>true</code> if the new created file must be open in the editor.
   * 
   * @throws GetChangesOperationException Error creating the file.
   * @throws ReadOnlyFileCannotBeUpdatedException The file already exists and is read-only.
   */
  private static boolean createFile(File fileToCopyContentFrom, File fileToCreate) 
      throws GetChangesOperationException, ReadOnlyFileCannotBeUpdatedException {
    try {
      // An existing file is reused rather than treated as an error; its content is then
      // overwritten by the copy below.
      if (!fileToCreate.exists()) {
        File parentFile = fileToCreate.getParentFile();
        if (!parentFile.exists()) {
          logger.debug("Create parent folders.");
          // The result of mkdirs is not checked. If the folders cannot be made, createNewFile
          // fails and that surfaces as the IOException handled below.
          parentFile.mkdirs();
        }
        // createNewFile returns false if the file appeared after the exists check. That case is
        // reported as not created.
        boolean fileCreated = fileToCreate.createNewFile();
        if (!fileCreated) {
          // This is thrown directly and not through the IOException handler below, so it carries
          // no cause.
          throw new GetChangesOperationException(getFileCannotBeCreatedExceptionMsg(fileToCreate));
        }
      } else {
        logger.debug("File already created.");
      }
      // If the copy fails, the file is deleted before the exception is rethrown, so an empty or
      // partial file is not left behind. This deletes an already existing file too.
      try {
        updateFileContent(fileToCopyContentFrom, fileToCreate);
        logger.debug("File updated successfuly.");
        
      } catch (GetChangesOperationException e) {
        // Failed to update the content after file creation. Delete the file to avoid an inconsistent state.
        deleteFile(fileToCreate);
        // Reached only if the delete succeeded. A failed delete throws its own exception instead
        // of this one.
        throw e;
      }
    } catch (IOException e) {
      // Any IO failure, including one from createNewFile, is reported with the "cannot be created"
      // message, and the cause is kept.
      logger.error(e.getMessage(), e);
      throw new GetChangesOperationException(getFileCannotBeCreatedExceptionMsg(fileToCreate), e);
    }
    // Always false on success, so the caller never asks for a newly created file to be opened.
    return false;
  }

  /**
   * Update the file content.
   * 
   * @param fileWithNewContent The file with the new content.
   * @param fileToUpdate The file to update.
   * 
   * @throws GetChangesOperationException Error happened when updating the file.
   * @throws ReadOnlyFileCannotBeUpdatedException The file to update is read-only.
   */
  private static void updateFileContent(File fileWithNewContent, File fileToUpdate) 
      throws GetChangesOperationException, ReadOnlyFileCannotBeUpdatedException {
    // Checked before copying, so a read-only file is left untouched and is reported with its own
    // exception type.
    if (isReadOnly(fileToUpdate)) {
      throw new ReadOnlyFileCannotBeUpdatedException(fileToUpdate);
    }
    try {
      // The third argument is passed as true so that the copy overwrites the target's existing
      // content.
      FileSystemUtil.copyFile(fileWithNewContent, fileToUpdate, true);
      logger.debug("File content updated successfuly.");
    } catch (IOException e) {
      logger.error(e.getMessage(), e);
      // false selects the plain message, without the file-not-found text.
      throw new GetChangesOperationException(getFileCannotBeUpdatedExceptionMsg(fileToUpdate, false), e);
    }
  }
  
  /**
   * @param file An existing file.
   * 
   * @return <code>true</code> if the file is marked read-only. The owner's write permission is
   * checked where the file system has one, because a privileged user could write the file anyway.
   */
  private static boolean isReadOnly(File file) {
    boolean readOnly;
    try {
      // exists is checked first, so a missing file is never read-only and its permissions are not
      // read.
      readOnly = file.exists() 
          && !Files.getPosixFilePermissions(file.toPath()).contains(PosixFilePermission.OWNER_WRITE);
    } catch (UnsupportedOperationException | IOException e) {
      // On file systems without POSIX permissions, such as the default one on Windows, or when the
      // attributes cannot be read, canWrite decides.
      readOnly = file.exists() && !file.canWrite();
    }
    return readOnly;
  }

  /**
   * Delete the file from File system.
   * 
   * @param file File to remove.
   * 
   * @throws GetChangesOperationException Error happened when deleting the file.
   */
  private static void deleteFile(File file) throws GetChangesOperationException {
    // File.delete returns false both when the file is missing and when it cannot be removed; both
    // cases raise the same exception.
    boolean fileDeleted = file.delete();
    if (!fileDeleted) {
      // The same message is used for a missing file and for one that could not be removed.
      throw new GetChangesOperationException(getFileCannotBeDeletedExceptionMsg(file.getPath()));
    }
    logger.debug("File deleted successfuly.");
  }
  
  /**
   * Construct the message of a file cannot be updated exception, based on specific case.
   * 
   * @param file File to update.
   * @param fileNotFound <code>true</code> if file not found. 
   * 
   * @return The {@link GetChangesOperationException} exception message.
   */
  private static String getFileCannotBeUpdatedExceptionMsg(File file, boolean fileNotFound) {
    // With fileNotFound the path is followed by "." and the not-found text, for example "a.xml."
    // plus that message, which then fills the single placeholder of the update message.
    StringBuilder message = new StringBuilder(file.getPath());
    if (fileNotFound) {
      message.append(".").append(MessagesProvider.getInstance().getMessage("file_not_found"));
    }
    
    return MessageFormat.format(
        MessagesProvider.getInstance().getMessage("file_cannot_be_updated"), 
        message.toString()
        );
  }
  
  /**
   * Construct the GetChangesOperationException message of a file that cannot be deleted.
   * 
   * @param filePath The path of the file.
   * @return The exception message.
   */
  private static String getFileCannotBeDeletedExceptionMsg(String filePath) {
    // Called with a file path and with a URL description; either fills the single placeholder.
    return MessageFormat.format(MessagesProvider.getInstance().getMessage("file_cannot_be_deleted"), filePath);
  }
  
  /**
   * Construct the GetChangesOperationException message in case we cannot create the external resource.
   *  
   * @param resourceURL The URL of the external resource.
   * @return The exception message.
   */
  private static String getCannotCreateExternalResourceExceptionMsg(URL resourceURL) {
    return MessageFormat.format(
        MessagesProvider.getInstance().getMessage("external_resource_cannot_be_added"),
        URLUtil.getDescription(resourceURL)
        );
  }
  
  /**
   * Construct the GetChangesOperationException message in case we cannot create the file.
   * 
   * @param file File to create.
   * @return The exception message.
   */
  private static String getFileCannotBeCreatedExceptionMsg(File file) {
    // Used both when createNewFile returns false and when an IOException occurs, so the message
    // does not tell the two apart.
    return MessageFormat.format(
        MessagesProvider.getInstance().getMessage("file_cannot_be_created"),
        file.getPath()
        );
  }
  
}
