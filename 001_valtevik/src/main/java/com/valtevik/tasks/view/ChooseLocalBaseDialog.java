package com.valtevik.tasks.view;

import com.valtevik.ui.AWTUtil;
import com.valtevik.ui.MessagesProvider;
import com.valtevik.ui.UserInteractionHelper;

import java.io.File;
import java.net.MalformedURLException;

import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Asks the user for the local folder of a task: shows why, then lets the user choose the folder.
 * Can be shown from any thread.
 */
public class ChooseLocalBaseDialog {

  /**
   * Logger for logging.
   */
  private static final Logger log = LoggerFactory.getLogger(ChooseLocalBaseDialog.class);

  /**
   * The message presented to the user.
   */
  private final String message;

  /**
   * Constructor.
   * 
   * @param message The message presented to the user.
   */
  public ChooseLocalBaseDialog(String message) {
    this.message = message;
  }

  /**
   * Shows the dialog and waits for the user.
   * 
   * @return The URL of the chosen folder, ending with '/', or <code>null</code> if the user canceled.
   */
  public String showDialog() {
    // A one-element array, because a lambda can only write through an effectively final local. It
    // carries the result out of the block below.
    String[] localBase = new String[1];
    // The dialogs run in this block, and the result is read only after it has finished.
    AWTUtil.invokeSynchronously(() -> {
      MessagesProvider messages = MessagesProvider.getInstance();
      boolean choose = UserInteractionHelper.showConfirmDialog(
          message,
          messages.getMessage("get_changes"),
          messages.getMessage("choose_directory"),
          messages.getMessage("cancel"),
          JOptionPane.INFORMATION_MESSAGE);
      if (choose) {
        File folder = UserInteractionHelper.chooseDirectory();
        if (folder != null) {
          try {
            String folderURL = folder.toURI().toURL().toExternalForm();
            // The trailing slash makes relative paths resolve inside the folder rather than
            // against its parent.
            localBase[0] = folderURL.endsWith("/") ? folderURL : folderURL + "/";
          } catch (MalformedURLException e) {
            // On failure the result stays null, the same as when the user cancels.
            log.error(e.getMessage(), e);
          }
        }
      }
    });
    return localBase[0];
  }
}
