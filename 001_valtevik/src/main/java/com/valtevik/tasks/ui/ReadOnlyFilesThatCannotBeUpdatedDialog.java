package com.valtevik.tasks.ui;

import com.valtevik.ui.ThinScrollBarUI;
import com.valtevik.ui.UserInteractionHelper;
import com.valtevik.ui.constants.Colors;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import ro.sync.ecss.extensions.commons.ui.OKCancelDialog;

/**
 * The dialog for notifying the user that not all modified files could be
 * updated because they are read only.
 */
@SuppressWarnings("serial")
public class ReadOnlyFilesThatCannotBeUpdatedDialog extends OKCancelDialog {
  /**
   * Text area with files list.
   */
  private final JTextArea readOlyFilesTextArea;

  /**
   * Constructor.
   */
  public ReadOnlyFilesThatCannotBeUpdatedDialog() {
    // Modal dialog; the parent frame may be null.
    super(UserInteractionHelper.getDialogsParentFrame(),
        MessagesProvider.getInstance().getMessage("get_changes"), true);

    setResizable(true);
    setOkButtonText(MessagesProvider.getInstance().getMessage("try_again"));
    setCancelButtonText(MessagesProvider.getInstance().getMessage("ignore"));

    getContentPane().setLayout(new GridBagLayout());
    GridBagConstraints mainConstr = new GridBagConstraints();

    // Alert icon.
    mainConstr.gridx = 0;
    mainConstr.gridy = 0;
    mainConstr.anchor = GridBagConstraints.FIRST_LINE_START;
    mainConstr.fill = GridBagConstraints.NONE;
    mainConstr.weightx = 0.0;
    mainConstr.weighty = 0.0;
    mainConstr.insets = new Insets(0, 0, 0, 5);
    getContentPane().add(new JLabel(IconsProvider.getInstance().getIcon("/Delete16.png")),
        mainConstr);
    
    // Description.
    mainConstr.gridx ++;
    mainConstr.anchor = GridBagConstraints.FIRST_LINE_START;
    mainConstr.fill = GridBagConstraints.HORIZONTAL;
    mainConstr.weightx = 1.0;
    mainConstr.weighty = 0.0;
    mainConstr.insets = new Insets(3, 0, 0, 0);
    JTextArea messageArea = createMessageArea(
        MessagesProvider.getInstance().getMessage("read_only_files_could_not_be_updated"));
    getContentPane().add(messageArea, mainConstr);
    
    // Text area with files list.
    mainConstr.gridx = 0;
    mainConstr.gridy ++;
    mainConstr.insets = new Insets(5, 0, 0, 0);
    mainConstr.fill = GridBagConstraints.BOTH;
    mainConstr.weightx = 1.0;
    mainConstr.weighty = 1.0;
    // Spans both icon and text columns and takes all extra space when the dialog is resized.
    mainConstr.gridwidth = 2;
    readOlyFilesTextArea = new JTextArea();
    readOlyFilesTextArea.setEditable(false);
    JScrollPane filesScrollPane = createScrollPaneForArea(readOlyFilesTextArea);
    filesScrollPane.setPreferredSize(new Dimension(500, 100));
    getContentPane().add(filesScrollPane, mainConstr);
    
    // Copy button.
    mainConstr.gridy ++;
    mainConstr.insets = new Insets(5, 0, 0, 0);
    // gridx stays 0 and gridwidth 2 from the previous row, so the copy button sits under the list
    // at its natural size.
    mainConstr.fill = GridBagConstraints.NONE;
    mainConstr.weightx = 0.0;
    mainConstr.weighty = 0.0;
    JButton copyFilesListButton = createCopyFilesListButton();
    getContentPane().add(copyFilesListButton, mainConstr);
    
    // Suggestion.
    mainConstr.gridy ++;
    mainConstr.insets = new Insets(5, 0, 5, 0);
    mainConstr.fill = GridBagConstraints.HORIZONTAL;
    mainConstr.weightx = 1.0;
    mainConstr.weighty = 0.0;
    messageArea = createMessageArea(MessagesProvider.getInstance().getMessage("read_only_files_suggestion"));
    getContentPane().add(
        messageArea,
        mainConstr);
    
    // First pack sizes the dialog from the empty list; it is packed again after the files are set.
    pack();
    
    // Set the location.
    Frame dialogsParentFrame = UserInteractionHelper.getDialogsParentFrame();
    if (dialogsParentFrame != null) {
      setLocationRelativeTo(dialogsParentFrame);
    }
  }
  
  /**
   * The creation of the copy files list button.
   * 
   * @return The copy button.
   */
  private JButton createCopyFilesListButton() {
    JButton copyFilesListButton = new JButton(MessagesProvider.getInstance().getMessage("copy"));
    copyFilesListButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // Copies the text shown, one path per line with no trailing newline.
        StringSelection stringSelection = new StringSelection(readOlyFilesTextArea.getText());
        Clipboard clpbrd = Toolkit.getDefaultToolkit().getSystemClipboard();
        // The selection also serves as clipboard owner; no action is taken when ownership is lost.
        clpbrd.setContents(stringSelection, stringSelection);
      }
    });
    return copyFilesListButton;
  }
  
  /**
   * The creation of a scroll pane for dialog's text area.
   * 
   * @param area Area to add in scroller.
   * 
   * @return The scroll pane containing the area.
   */
  private JScrollPane createScrollPaneForArea(JTextArea area) {
    JScrollPane scrollPane = new JScrollPane(area);
    scrollPane.setBorder(BorderFactory.createLineBorder(Colors.TASK_BORDER, 1));
    ThinScrollBarUI scrollBarUI = new ThinScrollBarUI();
    // Only the vertical bar gets the thin UI; the horizontal one keeps the default look.
    scrollBarUI.shouldPaintThumb(true);
    JScrollBar vScrollBar = scrollPane.getVerticalScrollBar();
    vScrollBar.setUI(scrollBarUI);
    return scrollPane;
  }
  
  /**
   * The creation of the text area for the warning message.
   * 
   * @param message Message to put in area.
   * 
   * @return The text area with message.
   */
  private JTextArea createMessageArea(String message) {
    JTextArea messageArea = new JTextArea(message);
    messageArea.setWrapStyleWord(true);
    messageArea.setOpaque(false);
    messageArea.setEditable(false);
    messageArea.setLineWrap(true);
    // Minimum width keeps wrapped text from shrinking to an unreadable column.
    messageArea.setMinimumSize(new Dimension(300, 30));
    messageArea.setHighlighter(null);
    return messageArea;
  }

  /**
   * @param readOnlyFiles Files which could not be updated.
   * 
   * @return true if the user chose to try again.
   */
  public boolean showDialog(List<File> readOnlyFiles) {
    StringBuilder filesPathsList = new StringBuilder();
    // An empty list gives an empty area; a null list throws NullPointerException.
    for (File readOnlyFile : readOnlyFiles) {
      filesPathsList.append(readOnlyFile.getPath()).append("\n");
    }
    // The trim drops the final newline so the copied text does not end with an empty line.
    readOlyFilesTextArea.setText(filesPathsList.toString().trim());
    pack();
    JButton okButton = getOkButton();
    // Requested once the dialog is packed and before it is shown, so the button has the focus
    // when the dialog opens.
    okButton.requestFocusInWindow();
    // The dialog is modal, so this blocks until the user closes it; the code after it runs only
    // then.
    setVisible(true);

    // The OK result is the choice labelled "try again"; cancel and closing the window
    // count as ignore.
    return getResult() == RESULT_OK;
  }
  
  public static void main(String[] args) {
    ReadOnlyFilesThatCannotBeUpdatedDialog d = new ReadOnlyFilesThatCannotBeUpdatedDialog();
    d.showDialog(new ArrayList<>());
  }

}
