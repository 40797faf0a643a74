package com.valtevik.ui;

import com.valtevik.tasks.ReviewContributeTasksPluginExtension;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.function.Supplier;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;

import ro.sync.exml.workspace.api.standalone.StandalonePluginWorkspace;
import ro.sync.ui.Icons;

/**
 * basic UI interaction.
 */
public class UserInteractionHelper {

  private UserInteractionHelper() {
    // Not used
  }

  /**
   * Shows an error dialog with title and error message.
   * 
   * @param message
   *          Error message.
   * @param title
   *          Error Title.
   */
  public static void showErrorDialog(String message, String title) {
    JOptionPane.showMessageDialog((Component) ReviewContributeTasksPluginExtension.getPluginWorkspaceAccess().getParentFrame(), message, title, JOptionPane.ERROR_MESSAGE);
  }

  /**
   * Show the details the populate dialog.
   * 
   * @param title
   *          Dialog title.
   * @param initialMessage
   *          Initial message to show in PopUp.
   * @param finalMessageSupplier
   *          Background computation for the final message.
   */
  public static void showInfoWithCopy(String title, String initialMessage, Supplier<String> finalMessageSupplier) {
    Component parentComponent = (Component) ReviewContributeTasksPluginExtension.getPluginWorkspaceAccess().getParentFrame();
    String close = MessagesProvider.getInstance().getMessage("close");
    String copy = MessagesProvider.getInstance().getMessage("copy");
    // The copy option is listed first, so it sits at index 0 and the close option is the initial
    // value.
    final JOptionPane pane = new JOptionPane(initialMessage, JOptionPane.INFORMATION_MESSAGE, JOptionPane.YES_NO_OPTION, null, new String[] { copy, close }, close);
    pane.setComponentOrientation(parentComponent
        .getComponentOrientation());
    // The dialog is created before the worker thread starts so the thread can repack the same
    // dialog once the final message arrives.
    final JDialog dialog = pane.createDialog(parentComponent, title);

    // The final message is computed off the event thread so the modal dialog can show the initial
    // message while the supplier runs.
    new Thread(() -> {
      String finalMessage = finalMessageSupplier.get();
      // Message, repaint and pack run on the event thread; the worker waits there until the update
      // is applied.
      AWTUtil.invokeSynchronously(() -> {
        pane.setMessage(finalMessage);
        pane.repaint();
        dialog.pack();
      });
    }).start();

    // This call blocks until the modal dialog closes, so the value check below sees the user's
    // choice.
    dialog.setVisible(true);
    // Reference comparison is enough here: the pane stores the same option object that was passed
    // in. Closing the window leaves a value that never matches copy.
    if (pane.getValue() == copy) {
      // The message copied is whatever the pane holds at close time: the initial message if the
      // supplier has not finished, otherwise the final one.
      StringSelection selection = new StringSelection(pane.getMessage()
          .toString());
      Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
      clipboard.setContents(selection, selection);
    }
  }

  /**
   * Show an info message as a dialog.
   * 
   * @param title  Dialog title.
   * @param message   Message shown in dialog.
   */
  public static void showInfo(String title, String message) {
    final Component parentComponent = (Component) ReviewContributeTasksPluginExtension.getPluginWorkspaceAccess().getParentFrame();
    String ok = MessagesProvider.getInstance().getMessage("Ok");
    JTextArea label = AWTUtil.createTextArea(message);
    label.setOpaque(false);
    // The text is set again after creation, so the area shows the message whatever createTextArea
    // put in it.
    label.setText(message);
    // Sixty columns with word wrap give the area a fixed preferred width, so long messages wrap
    // into lines instead of widening the dialog.
    label.setColumns(60);
    label.setLineWrap(true);
    label.setWrapStyleWord(true);
    label.setMargin(new Insets(5, 5, 5, 5));
    label.setBorder(new EmptyBorder(2, 2, 2, 2));
    label.setEditable(false);

    final JOptionPane pane = new JOptionPane(label, JOptionPane.INFORMATION_MESSAGE, JOptionPane.DEFAULT_OPTION, null,
        null, ok);
    JDialog dialog = pane.createDialog(parentComponent,
        fixLeftSpace(title));
    // The pack call right after recomputes the dialog size from preferred sizes, so the final size
    // does not depend on this value alone.
    pane.setSize(new Dimension(400, 100));
    dialog.pack();
    dialog.setVisible(true);

  }

  /**
   * Creates an info button.
   *
   * @param title
   *          The title of the dialog.
   * @param message
   *          The message shown in the dialog.
   *
   * @return The info button.
   */
  public static JLabel buildInfoButton(String title, String message) {
    JLabel infoButton = new JLabel();
    infoButton.setIcon(Icons.getIcon("/images/InlineHelp16.png"));
    infoButton.setBorder(new EmptyBorder(5, 10, 5, 10));
    infoButton.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseReleased(MouseEvent e) {
        // Popup-trigger releases are skipped so a context-menu click does not open the info
        // dialog.
        if (! e.isPopupTrigger()) {
          showInfo(title, message);
        }
      }
    });

    return infoButton;
  }

  /**
   * Show a dialog that try receiving user feedback.
   * 
   * @param message
   *          The main question message to present to the user.
   * @param title
   *          Dialog box tile.
   * @return <code>true</code> if the user confirmed the dialog, <code>false</code> otherwise.
   */
  public static boolean showConfirmDialog(String message, String title) {
    return showConfirmDialog(message, title, false, JOptionPane.QUESTION_MESSAGE);
  }

  public static boolean showConfirmDialog(String message, String title, boolean htmlWithLink, int messageType) {
    // Option type 0 is JOptionPane.YES_NO_OPTION.
    return showConfirmDialog(message, title, htmlWithLink, JOptionPane.YES_NO_OPTION, messageType);
  }

  /**
   * Show a dialog that try receiving user feedback.
   * 
   * @param message
   *          The main question message to present to the user.
   * @param title
   *          Dialog box tile.
   * @param htmlWithLink
   *          <code>true</code> to present the message as HTML with links.
   * @param optionType One of JOptionPane.YES_NO_OPTION, JOptionPane.YES_NO_CANCEL_OPTION,
   * or JOptionPane.OK_CANCEL_OPTION
   * @param messageType The JOptionPane message type.
   * 
   * @return <code>true</code> if the user confirmed the dialog, <code>false</code> otherwise.
   */
  public static boolean showConfirmDialog(String message, String title, boolean htmlWithLink, int optionType, int messageType) {
    int chosen = JOptionPane.showConfirmDialog(
        (Component) ReviewContributeTasksPluginExtension.getPluginWorkspaceAccess().getParentFrame(),
        htmlWithLink ? new OptionPaneWithLink(message) : message,
        fixLeftSpace(title),
        optionType,
        messageType);
    // Index 0 is YES or OK. NO, CANCEL and closing the window give other values, so they all
    // return false.
    if (chosen == JOptionPane.YES_OPTION) {
      return true;
    }
    return false;
  }

  /**
   * Show a confirmation dialog asking the user if he is sure about what he wants to do..
   * 
   * @param message
   *          Confirmation message.
   * @param title
   *          Dialog title.
   * @param okActionName
   *          Accept dialog button name.
   * @return <code>true</code> if the user confirmed the dialog.
   */
  public static boolean showConfirmDialog(String message, String title, String okActionName) {
    return showConfirmDialog(message, title,
        okActionName, MessagesProvider.getInstance().getMessage("cancel_button_text"), JOptionPane.QUESTION_MESSAGE);
  }

  /**
   * Show a dialog that try receiving user feedback.
   * 
   * @param message
   *          The main question message to present to the user.
   * @param title
   *          Dialog box tile.
   * @param okActionButton
   *          Button name for "OK" action.
   * @param cancelActionButton
   *          Button name for "Cancel" action.
   * @param messageType The JOptionPane message type.
   * @return <code>true</code> if the user confirmed the dialog, <code>false</code> otherwise.
   */
  public static boolean showConfirmDialog(String message, String title,
      String okActionButton, String cancelActionButton, int messageType) {

    Object[] options = { okActionButton, cancelActionButton };
    final Component parentComponent = (Component) ReviewContributeTasksPluginExtension.getPluginWorkspaceAccess().getParentFrame();

    // With a custom options array, the result is the index of the chosen button, or CLOSED_OPTION
    // (-1) when the window is closed.
    int chosen = JOptionPane.showOptionDialog(
        parentComponent,
        message,
        fixLeftSpace(title),
        javax.swing.JOptionPane.OK_CANCEL_OPTION,
        messageType,
        null,
        options,
        okActionButton);

    // Only the first button, the OK action, counts as confirmation; cancel or close returns false.
    if (chosen == 0) {
      return true;
    }
    return false;
  }

  /**
   * Show a dialog that take user option selection as feedback.
   * 
   * @param message
   *          The main message to present to the user.
   * @param title
   *          Dialog box tile.
   * @param optionType One of JOptionPane.YES_NO_OPTION, JOptionPane.YES_NO_CANCEL_OPTION,
   *        or JOptionPane.OK_CANCEL_OPTION
   * @param messageType The JOptionPane message type.
   * @param options An array of objects indicating the possible choices the user can make; if the objects are components,
   * they are rendered properly. Non-String objects are
   * rendered using their <code>toString</code> methods. If null, the options are determined by the Look and Feel.
   * @return <code>true</code> if the user confirmed the dialog, <code>false</code> otherwise.
   */
  public static boolean showOptionsDialog(String message, String title, int optionType, int messageType, String[] options) {
    // The first option is made the default button, so the array must hold at least one element
    // when not null. A null array fails here with a NullPointerException.
    int answer = JOptionPane.showOptionDialog(
        (Component) ReviewContributeTasksPluginExtension.getPluginWorkspaceAccess().getParentFrame(),
        message,
        fixLeftSpace(title),
        optionType,
        messageType,
        null,     //do not use a custom Icon
        options,  //the titles of buttons
        options[0]); //default button title
    // True only when the first option is chosen; any other button or closing the window gives
    // false.
    if (answer == 0) {
      return true;
    }
    return false;
  }


  /**
   * 
   * Selects files from disk with a specific extension.
   * 
   * @param filesExtension
   *          The extension for the selected files.
   * @param filterName
   *          The file extension filtering name.
   * @param currentDirectory
   *          The current directory.
   * @return The selected files.
   * 
   */
  public static File[] chooseFiles(String filesExtension, String filterName, File currentDirectory) {
    return ReviewContributeTasksPluginExtension.getPluginWorkspaceAccess().chooseFiles(
        currentDirectory,
        MessagesProvider.getInstance().getMessage("open"),
        filesExtension == null ? null : new String[] { filesExtension },
        filterName
        );
  }

  /**
   * Selects a file from disk with a specific extension.
   * 
   * @param filesExtension
   *          The extension for the selected file.
   * @param filterName
   *          The file extension filtering name.
   * @param currentDirectory
   *          The current directory.
   * @param title
   *          The title of the chooser.
   * @return The selected file or <code>null</code> if there is no such file.
   * 
   */
  public static File chooseFile(String filesExtension, String filterName, File currentDirectory, String title) {
    return ReviewContributeTasksPluginExtension.getPluginWorkspaceAccess().chooseFile(
        currentDirectory,
        title,
        new String[]{filesExtension},
        filterName,
        false);
  }

  /**
   * @return A chosen directory.
   */
  public static File chooseDirectory() {
    return ReviewContributeTasksPluginExtension.getPluginWorkspaceAccess().chooseDirectory();
  }

  /**
   * Add an extra space to <code>title</code>.
   * 
   * @param title Original title.
   * 
   * @return The title with an extra space before the original title.
   */
  private static String fixLeftSpace(String title) {
    // The two leading spaces put some distance between the dialog title and the title bar's left
    // edge, for example "Save" becomes "  Save".
    return "  " + title;
  }

  
  /**
   * @return The native parent frame for all the dialogs spawned from this plugin.
   */
  public static Frame getDialogsParentFrame() {
    StandalonePluginWorkspace pluginWorkspaceAccess = 
        ReviewContributeTasksPluginExtension.getPluginWorkspaceAccess();

    // Returns null when the plugin workspace is not yet available, instead of failing.
    return pluginWorkspaceAccess == null ? 
        null : (Frame) pluginWorkspaceAccess.getParentFrame();
  }
}
