package com.valtevik.project.view;

import com.valtevik.connection.operation.response.DetailedCommitInfo;
import com.valtevik.connection.operation.response.IncommingCommitStatusResponse;
import com.valtevik.tasks.view.task.renderer.DateFormaterUtil;
import com.valtevik.ui.AWTUtil;
import com.valtevik.ui.IconsProvider;
import com.valtevik.ui.MessagesProvider;
import com.valtevik.ui.constants.Icons;

import java.text.MessageFormat;

import javax.swing.JButton;
import javax.swing.JLabel;

/**
 * Pulls the commits made on the server into the workspace of the current project and shows how
 * many there are.
 */
public class PullCommitsButton extends JButton {

  private static final long serialVersionUID = 1L;

  /**
   * Shown next to the button when the incoming commits cannot be read.
   */
  private final JLabel warningLabel;

  /**
   * Constructor.
   * 
   * @param controller The controller of the project view.
   */
  public PullCommitsButton(ProjectViewPanelController controller) {
    super(MessagesProvider.getInstance().getMessage("pull_button"), 
        IconsProvider.getInstance().getIcon(Icons.PULL_ICON));
    setToolTipText(MessagesProvider.getInstance().getMessage("pull_button_tooltip"));
    addActionListener(e -> controller.pullIncomingChangesWithStatusCheck());

    warningLabel = new JLabel(IconsProvider.getInstance().getIcon(Icons.WARNING));
    warningLabel.setToolTipText(MessagesProvider.getInstance().getMessage("failed_loading_incoming_commits"));
    // The label is not added to any container here. Whoever calls getWarningLabel places it and
    // makes it visible.
    warningLabel.setVisible(false);
  }

  /**
   * @return The label shown next to the button when the incoming commits cannot be read. Hidden
   * at first.
   */
  public JLabel getWarningLabel() {
    return warningLabel;
  }

  /**
   * Shows the incoming commits. May be called on any thread.
   * 
   * @param status The status, <code>null</code> when unknown.
   */
  public void setStatus(IncommingCommitStatusResponse status) {
    // Everything runs inside this task on the event thread, so the Swing calls below are safe
    // whatever thread calls setStatus.
    AWTUtil.invokeLater(() -> {
      MessagesProvider messages = MessagesProvider.getInstance();
      // An unknown status counts as 0 and keeps the plain button text. For example, 3 incoming
      // commits show the text followed by " (3)".
      int count = status != null ? status.getTotalIncomingCommits() : 0;
      setText(count > 0 ? messages.getMessage("pull_button") + " (" + count + ")" : messages.getMessage("pull_button"));

      // The tooltip is always HTML so its lines can be joined with <br>. That is why the commit
      // message and author name are escaped below.
      StringBuilder tooltip = new StringBuilder("<html>").append(messages.getMessage("pull_button_tooltip"));
      if (status != null) {
        tooltip.append("<br>").append(MessageFormat.format(messages.getMessage("incoming_commits_count"), count));
        if (status.hasConflicts()) {
          tooltip.append("<br>").append(messages.getMessage("incoming_commits_conflicts"));
        }
        DetailedCommitInfo lastCommit = status.getLastCommitInTheWorkspace();
        if (lastCommit != null) {
          // A commit without a time leaves that part of the message empty.
          tooltip.append("<br>").append(MessageFormat.format(messages.getMessage("last_commit_in_workspace"),
              escapeHtml(lastCommit.getShortCommitMessage()),
              escapeHtml(lastCommit.getAuthorName()),
              lastCommit.getCommitTime() != null 
                ? DateFormaterUtil.formatDateInCurrentContext(lastCommit.getCommitTime(), false) : ""));
        }
      }
      setToolTipText(tooltip.append("</html>").toString());
    });
  }

  /**
   * @param text The text, may be <code>null</code>.
   * 
   * @return The text, safe inside HTML.
   */
  private static String escapeHtml(String text) {
    return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }
}
