/*
 * Shows a modal warning before an upload, naming the context map with its URL description, and
 * reports whether the user chose to upload anyway or to cancel. The constructor relabels OK as
 * "upload anyway" and lays out the message in a borderless scroll pane. showDialog turns the
 * dialog's result into the Result enum. The parent frame comes from the plugin workspace when one
 * is available.
 */
package com.valtevik.tasks.view.task.renderer.local;

import com.valtevik.tasks.ReviewContributeTasksPluginExtension;
import com.valtevik.ui.AWTUtil;
import com.valtevik.ui.MessagesProvider;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.net.URL;
import java.text.MessageFormat;

import javax.swing.BorderFactory;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import ro.sync.basic.util.URLUtil;
import ro.sync.ecss.extensions.commons.ui.OKCancelDialog;
import ro.sync.exml.workspace.api.standalone.StandalonePluginWorkspace;

public class TaskUploadDitamapMismatchDialog extends OKCancelDialog {
  /**
   * Text area to display description for the other dialog components.
   */
  private final JTextArea descriptionArea;
  
  /**
   * Specifies what the user chose to do on this dialog.
   *
   */
  public enum Result {
    /**
     * Returned by showDialog when OK, relabelled in the constructor, is pressed.
     */
    UPLOAD_ANYWAY,
    CANCEL
  }
 
  /**
   * Constructor.
   * 
   * @param contextDitaMap The context being edited in the plugin.
   */
  public TaskUploadDitamapMismatchDialog(URL contextDitaMap) {
    // The parent frame comes from a static helper because it is needed as a constructor argument,
    // before the instance exists.
    super(getParentFrame(), MessagesProvider.getInstance().getMessage("upload_warning_title"), true);
    
    setOkButtonText(MessagesProvider.getInstance().getMessage("upload_anyway"));
    setCancelButtonText(MessagesProvider.getInstance().getMessage("cancel"));
    
    setResizable(true);
    getContentPane().setLayout(new GridBagLayout());

    GridBagConstraints mainConstr = new GridBagConstraints();

    mainConstr.gridx = 0;
    mainConstr.gridy = 0;
    mainConstr.anchor = GridBagConstraints.NORTHWEST;
    mainConstr.fill = GridBagConstraints.BOTH;
    mainConstr.weightx = 1;
    mainConstr.weighty = 1;
    mainConstr.insets = new Insets(10, 10, 10, 10);

    // Fills the warning message's placeholder with the description of the context map URL.
    descriptionArea = AWTUtil.createTextArea(
        MessageFormat.format(
              MessagesProvider.getInstance().getMessage("upload_warning_message"),
              URLUtil.getDescription(contextDitaMap)
        ));
    descriptionArea.setWrapStyleWord(true);
    descriptionArea.setOpaque(false);
    descriptionArea.setEditable(false);
    descriptionArea.setLineWrap(true);
    descriptionArea.setHighlighter(null);
    
    // The scroll pane keeps long messages readable inside the fixed 500 by 180 size.
    JScrollPane scroll = new JScrollPane(descriptionArea);
    scroll.setBorder(BorderFactory.createEmptyBorder());
    getContentPane().add(scroll, mainConstr);

    setPreferredSize(new Dimension(500, 180));
    pack();
    Frame parentFrame = getParentFrame();
    if (parentFrame != null) {
      setLocationRelativeTo(getParentFrame());
    }
  }
  
  /**
   * Shows the dialog.
   * 
   * @return The result of the user interaction.
   */
  public Result showDialog() {
    // Show the dialog
    setVisible(true);

    // Starts as CANCEL, so any result other than OK, such as closing the dialog, counts as
    // cancelling.
    Result toReturn = Result.CANCEL;
    
    if (getResult() == RESULT_OK) {
      // "Ok" was pressed.
      toReturn = Result.UPLOAD_ANYWAY;
    }
    
    return toReturn;
  }

  /**
   * Returns null when no workspace access is available; callers then skip positioning relative to
   * a parent.
   */
  private static Frame getParentFrame() {
    StandalonePluginWorkspace pluginWorkspaceAccess = 
        ReviewContributeTasksPluginExtension.getPluginWorkspaceAccess();
    return pluginWorkspaceAccess == null ? null : (Frame) pluginWorkspaceAccess.getParentFrame();
  }
  
  /**
   * Points help at the section that covers the context map.
   */
  @Override
  public String getHelpPageID() {
    return "https://docs.example/doc/help.php?product=addons&pageId=creating_and_uploading_tasks&anchor=context-dita-map";
  }

}
