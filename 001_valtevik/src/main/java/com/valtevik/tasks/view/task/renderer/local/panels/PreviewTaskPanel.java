package com.valtevik.tasks.view.task.renderer.local.panels;

import com.valtevik.tasks.view.TasksOperationsHandler;
import com.valtevik.tasks.view.task.LocalTask;
import com.valtevik.tasks.view.task.Task;
import com.valtevik.tasks.view.task.renderer.local.filestable.ToUploadFilesTable;
import com.valtevik.ui.ComponentsNames;
import com.valtevik.ui.MessagesProvider;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.net.URL;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.table.DefaultTableModel;

/**
 * The preview of the local task, after Next: the files that will be uploaded (the review files and
 * the files they reference), with Upload, and Back to editing the task.
 */
public class PreviewTaskPanel extends ToUploadPanel {

  /**
   * Indentation for the contents of a section.
   */
  private static final int SECTION_INDENT = 16;

  /**
   * The files to upload.
   */
  private final ToUploadFilesTable filesTable;

  /**
   * The files referenced by the review files, detected once when the preview is shown.
   */
  private Set<URL> referenceFiles;

  /**
   * Constructor.
   * 
   * @param handler The tasks operations handler.
   */
  public PreviewTaskPanel(TasksOperationsHandler handler) {
    super(handler);
    setName(ComponentsNames.TO_UPLOAD_LOCAL_TASK.toString());
    setLayout(new GridBagLayout());

    GridBagConstraints mainConstr = new GridBagConstraints();
    mainConstr.gridx = 0;
    mainConstr.gridy = 0;
    mainConstr.gridwidth = 1;
    mainConstr.gridheight = 1;
    mainConstr.weightx = 1.0;
    mainConstr.weighty = 0.0;
    mainConstr.insets = new Insets(0, 0, 0, 0);

    addNewTaskLabel(mainConstr);
    addErrorsArea(mainConstr);
    addSectionHeader("files_to_upload", mainConstr);

    // Read-only: the files are changed by going back.
    filesTable = new ToUploadFilesTable(false, handler) {
      @Override
      public void removeAllFiles() {
        // Read-only.
      }

      @Override
      public void removeFiles(List<URL> toRemove) {
        // Read-only.
      }
    };
    mainConstr.gridy++;
    // The files table takes all the extra vertical space of the panel.
    mainConstr.weighty = 1.0;
    mainConstr.fill = GridBagConstraints.BOTH;
    mainConstr.insets = new Insets(7, SECTION_INDENT, 0, 0);
    add(filesTable.getScrollPane(), mainConstr);

    // From the preview, cancelling the local task goes back to editing it.
    JButton backButton = new JButton("< " + MessagesProvider.getInstance().getMessage("Back"));
    backButton.setName(ComponentsNames.BACK_BUTTON_NAME.toString());
    // Back calls the same handler method as Cancel; the handler decides where that leads.
    backButton.addActionListener(e -> tasksOperationsHandler.cancelLocalTask());
    addActions(mainConstr, backButton);
  }

  /**
   * Uploads the local task with the references shown in the preview.
   */
  @Override
  protected void uploadTask() {
    // The supplier returns the same set shown in the preview, instead of detecting again at upload
    // time.
    Set<URL> references = referenceFiles;
    tasksOperationsHandler.uploadLocalTask(() -> references, null);
  }

  /**
   * Shows the files to upload.
   * 
   * @param task The local task.
   */
  @Override
  public void update(Task task) {
    super.update(task);
    LocalTask localTask = (LocalTask) task;
    // Detected on the first update only. Later updates reuse this set, even if the review files
    // changed since.
    if (referenceFiles == null) {
      referenceFiles = tasksOperationsHandler.getLocalTaskHandler().detectReferenceFiles();
    }

    // Review files come first, then references. A reference that is also a review file appears
    // once.
    Set<URL> files = new LinkedHashSet<>(localTask.getReviewFiles());
    files.addAll(referenceFiles);
    // Emptied before refilling, so repeated updates do not duplicate rows.
    filesTable.clear();
    for (URL url : files) {
      ((DefaultTableModel) filesTable.getModel()).addRow(new Object[] {url, null});
    }
    filesTable.updateFilesScrollAreaSize();

    revalidate();
    repaint();
  }
}
