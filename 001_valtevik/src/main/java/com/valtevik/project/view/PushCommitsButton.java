package com.valtevik.project.view;

import com.valtevik.connection.operation.response.ChangedFile;
import com.valtevik.connection.operation.response.ChangedFileStatus;
import com.valtevik.connection.operation.response.OutgoingCommitStatusResponse;
import com.valtevik.ui.AWTUtil;
import com.valtevik.ui.IconsProvider;
import com.valtevik.ui.MessagesProvider;
import com.valtevik.ui.constants.Icons;

import java.text.MessageFormat;

import javax.swing.JButton;

/**
 * Opens the changes of the current project in the browser, where they are pushed, and shows how
 * many files changed.
 */
public class PushCommitsButton extends JButton {

  private static final long serialVersionUID = 1L;

  /**
   * Constructor.
   * 
   * @param controller The controller of the project view.
   */
  public PushCommitsButton(ProjectViewPanelController controller) {
    super(MessagesProvider.getInstance().getMessage("push_button"), 
        IconsProvider.getInstance().getIcon(Icons.PUSH_ICON));
    setToolTipText(MessagesProvider.getInstance().getMessage("push_button_tooltip"));
    addActionListener(e -> controller.pushOutgoingChanges());
  }

  /**
   * Shows the changed files. May be called on any thread.
   * 
   * @param status The status, <code>null</code> when unknown.
   */
  public void setStatus(OutgoingCommitStatusResponse status) {
    // This count is made on the calling thread. Files with status UNCHANGED are left out, so 4
    // files of which 1 is unchanged show " (3)".
    int count = 0;
    if (status != null && status.getChangedFiles() != null) {
      for (ChangedFile changedFile : status.getChangedFiles()) {
        if (changedFile.getStatus() != ChangedFileStatus.UNCHANGED) {
          count++;
        }
      }
    }
    // This is an effectively final copy, because the lambda cannot capture count, which the loop
    // changes.
    int changedFilesCount = count;
    AWTUtil.invokeLater(() -> {
      MessagesProvider messages = MessagesProvider.getInstance();
      setText(changedFilesCount > 0 
          ? messages.getMessage("push_button") + " (" + changedFilesCount + ")" 
          : messages.getMessage("push_button"));
      // A null status keeps the plain tooltip without HTML. Any other status adds a second line
      // with the count, even when it is 0.
      String tooltip = messages.getMessage("push_button_tooltip");
      if (status != null) {
        tooltip = "<html>" + tooltip + "<br>" 
          + MessageFormat.format(messages.getMessage("outgoing_changed_files_count"), changedFilesCount) + "</html>";
      }
      setToolTipText(tooltip);
    });
  }
}
