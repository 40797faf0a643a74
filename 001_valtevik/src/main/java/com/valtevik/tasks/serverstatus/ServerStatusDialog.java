package com.valtevik.tasks.serverstatus;

import com.valtevik.tasks.ReviewContributeTasksPluginExtension;
import com.valtevik.tasks.controller.ServerStatusProvider;
import com.valtevik.ui.AWTUtil;
import com.valtevik.ui.MessagesProvider;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.util.Optional;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 * Shows the connection status: the server address and version, and how updates reach the plugin.
 */
public class ServerStatusDialog extends JDialog {

  /**
   * Provides the connection status.
   */
  private final transient ServerStatusProvider statusProvider;

  /**
   * Shows the status text.
   */
  private final JTextArea statusArea;

  /**
   * Constructor.
   * 
   * @param statusProvider Provides the connection status.
   * @param serverUrl The server in use.
   * @param serverVersion The server version.
   * @param refreshAction Retries the real time updates and shows the status again.
   */
  public ServerStatusDialog(
      ServerStatusProvider statusProvider,
      Optional<String> serverUrl,
      Optional<String> serverVersion,
      Action refreshAction) {
    // The third argument makes the dialog modal, so setVisible in showDialog blocks until the
    // dialog closes.
    super((Frame) ReviewContributeTasksPluginExtension.getPluginWorkspaceAccess().getParentFrame(),
        MessagesProvider.getInstance().getMessage("connection_status"), true);
    this.statusProvider = statusProvider;
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);

    MessagesProvider messages = MessagesProvider.getInstance();
    // The last line is a placeholder. showDialog replaces everything after the last newline with
    // the status, so the placeholder must stay the last line.
    statusArea = AWTUtil.createTextArea(
        messages.getMessage("server_address") + ": " + serverUrl.orElse("") + "\n"
        + messages.getMessage("server_version") + ": " + serverVersion.orElse("") + "\n\n"
        + messages.getMessage("connection_status") + "...");
    statusArea.setEditable(false);
    statusArea.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

    JButton refreshButton = new JButton(refreshAction);
    // The action shows a new status dialog, so this one closes first.
    refreshButton.addActionListener(e -> dispose());
    JButton closeButton = new JButton(messages.getMessage("close"));
    closeButton.addActionListener(e -> dispose());
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    buttons.add(refreshButton);
    buttons.add(closeButton);

    getContentPane().add(statusArea, BorderLayout.CENTER);
    getContentPane().add(buttons, BorderLayout.SOUTH);
    getRootPane().setDefaultButton(closeButton);
  }

  /**
   * Shows the dialog. The status is asked for on another thread, because it may wait for the
   * notifications server.
   */
  public void showDialog() {
    String header = statusArea.getText();
    // The thread is started before setVisible because setVisible blocks on a modal dialog. Started
    // afterwards, it would only run once the dialog had closed.
    new Thread(() -> {
      String status = statusProvider.getConnectionStatus();
      // Swing components are changed only on the event thread. Packing again lets the dialog grow
      // to fit the status text.
      AWTUtil.invokeLater(() -> {
        // This keeps the text up to and including the last '\n' and replaces the placeholder.
        // "Server address: x\nServer version: y\n\nConnection status..." keeps everything up to
        // the blank line and appends the status.
        statusArea.setText(header.substring(0, header.lastIndexOf('\n') + 1) + status);
        pack();
      });
    }).start();
    pack();
    setLocationRelativeTo(getOwner());
    setVisible(true);
  }
}
