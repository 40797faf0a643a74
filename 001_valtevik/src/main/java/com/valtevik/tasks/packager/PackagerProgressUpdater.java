package com.valtevik.tasks.packager;

import com.valtevik.tasks.connection.datamapping.TaskDetails;

import java.io.File;
import java.net.URL;

/**
 * Receives the progress of {@link TaskPackager} and can cancel it.
 */
public abstract class PackagerProgressUpdater {

  /**
   * The details of the packaged task: title and due date when packaging starts, then the entry
   * points and the local base. Sent with the package on upload.
   */
  protected TaskDetails uploadData;

  /**
   * <code>true</code> once the packaging was canceled.
   */
  private volatile boolean canceled;

  /**
   * Presents the packaging progress.
   * 
   * @param statusDescription The status.
   */
  public abstract void updateProgressStatus(String statusDescription);

  /**
   * The packaging started.
   * 
   * @param taskTitle The task title.
   * @param dueDate   The due date in milliseconds, or <code>null</code>.
   */
  public void packagingStarted(String taskTitle, Long dueDate) {
    // Every start replaces the details, so nothing from an earlier packaging is carried over.
    // TaskPackager always passes a null due date here.
    uploadData = new TaskDetails();
    uploadData.setTitle(taskTitle);
    uploadData.setDueDate(dueDate);
  }

  /**
   * The packaging ended, also when it was canceled.
   * 
   * @param taskPackage      The zip (upload) or the folder (Get Changes) with the task files.
   *                         Can be <code>null</code> if canceled before it was created.
   * @param taskLocalBaseDir The folder the package paths are relative to.
   */
  public abstract void packagingDone(File taskPackage, URL taskLocalBaseDir);

  /**
   * A file could not be packaged. The packaging goes on without it.
   * 
   * @param fileURL The file.
   */
  public abstract void cannotPackageFileWarn(URL fileURL);

  /**
   * The packaging failed.
   * 
   * @param ex The reason.
   */
  public abstract void packageFailed(TaskPackagerException ex);

  /**
   * Some review files are not referenced from the root map of the task. The packaging goes on
   * unless this cancels it.
   * 
   * @param ditaMapURL The root map.
   */
  public void handleNoReviewFileIsReferencedInContextMap(URL ditaMapURL) {
    // Nothing by default.
  }

  /**
   * @return <code>true</code> if the packaging was canceled.
   */
  public boolean isCanceled() {
    // The field is volatile, so a cancel from another thread is seen by the packaging thread.
    return canceled;
  }

  /**
   * Cancels the packaging.
   */
  public void cancel() {
    // The packager checks this only between files and before creating the package, so the file
    // being written at that moment is finished first.
    canceled = true;
  }
}
