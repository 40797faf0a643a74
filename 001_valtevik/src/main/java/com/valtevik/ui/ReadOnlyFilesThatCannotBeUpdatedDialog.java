package com.valtevik.ui;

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
 * Dialog that informs the user about files that could not be overwritten because they are read only.
 * The user can try to overwrite the files and the dialog will ask again if some files are still read only. 
 */
public class ReadOnlyFilesThatCannotBeUpdatedDialog extends OKCancelDialog {
  /**
   * The same area is refilled on every showDialog call, so the dialog can be shown again after
   * "try again".
   */
  private final JTextArea readOlyFilesTextArea;

  /**
   * Constructor.
   */
  public ReadOnlyFilesThatCannotBeUpdatedDialog() {
    // Modal. The title reuses the get_changes message because the dialog follows that operation.
    super(
        UserInteractionHelper.getDialogsParentFrame(), 
        MessagesProvider.getInstance().getMessage("get_changes"), 
        true);
    setResizable(true);
    
    // OK and Cancel are relabelled: OK means "try again" and Cancel means "ignore".
    setOkButtonText(
        MessagesProvider.getInstance().getMessage("try_again"));
    setCancelButtonText(
        MessagesProvider.getInstance().getMessage("ignore"));
    
    getContentPane().setLayout(new GridBagLayout());
    GridBagConstraints mainConstr = new GridBagConstraints();

    /** ******************* Error icon ********************* **/
    mainConstr.gridx = 0; mainConstr.gridy = 0;
    // Row 0: the icon in column 0 beside the description in column 1.
    mainConstr.anchor = GridBagConstraints.NORTHWEST;
    mainConstr.fill = GridBagConstraints.NONE;
    mainConstr.weightx = 0;
    mainConstr.weighty = 0;
    mainConstr.insets = new Insets(0, 0, 0, 5);
    getContentPane().add(
        new JLabel(
            IconsProvider.getInstance().getIcon("/Delete16.png")), 
        mainConstr);

    /** ******************* Message area ********************* **/
    mainConstr.gridx++;
    mainConstr.anchor = GridBagConstraints.NORTHWEST;
    mainConstr.fill = GridBagConstraints.HORIZONTAL;
    mainConstr.weightx = 1;
    mainConstr.weighty = 0;
    mainConstr.insets = new Insets(3, 0, 0, 0);

    JTextArea descriptionArea = createMessageArea(
        MessagesProvider.getInstance().getMessage("read_only_files_could_not_be_updated"));
    getContentPane().add(descriptionArea, mainConstr);

    /** ******************* Files list area ********************* **/
    mainConstr.gridx = 0; 
    // Row 1: the file list spans both columns and is the only row with weighty 1, so it takes the
    // extra height when the dialog grows.
    mainConstr.gridy++;
    mainConstr.insets = new Insets(5, 0, 0, 0);
    mainConstr.fill = GridBagConstraints.BOTH;
    mainConstr.weightx = 1;
    mainConstr.weighty = 1;
    mainConstr.gridwidth = 2;
    
    // Paths may be copied but not edited; the copy button reads from this area.
    readOlyFilesTextArea = AWTUtil.createTextArea(null);
    readOlyFilesTextArea.setEditable(false);
    
    JScrollPane scrollPane = createScrollPaneForArea(readOlyFilesTextArea);
    // Preferred size 500x100 sets the scroll pane's initial size; pack() grows the dialog around
    // it.
    scrollPane.setPreferredSize(new Dimension(500, 100));
    getContentPane().add(scrollPane, mainConstr);

    /** ******************* Copy button ********************* **/
    mainConstr.gridy++;
    // The copy button row keeps gridwidth 2 from the row above and stays at its natural size.
    mainConstr.insets = new Insets(5, 0, 0, 0);
    mainConstr.fill = GridBagConstraints.NONE;
    mainConstr.weightx = 0;
    mainConstr.weighty = 0;
    JButton copyFilesListButton = createCopyFilesListButton();
    getContentPane().add(copyFilesListButton, mainConstr);
 
    /** ******************* Hint ********************* **/
    mainConstr.gridy++;
    // The hint row spans both columns and wraps, and the bottom inset of 5 separates it from the
    // buttons.
    mainConstr.insets = new Insets(5, 0, 5, 0);
    mainConstr.fill = GridBagConstraints.HORIZONTAL;
    mainConstr.weightx = 1;
    mainConstr.weighty = 0;
    JTextArea solutionArea = createMessageArea(
        MessagesProvider.getInstance().getMessage("read_only_files_suggestion"));
    getContentPane().add(solutionArea, mainConstr);
    
    pack();
    Frame parentFrame = UserInteractionHelper.getDialogsParentFrame();
    if (parentFrame != null) {
      setLocationRelativeTo(parentFrame);
    }
  }
  
  /**
   * @param args Program parameters.
   */
  public static void main(String[] args) {
    // Shows the dialog with an empty list for manual checks of the layout.
    ReadOnlyFilesThatCannotBeUpdatedDialog d = new ReadOnlyFilesThatCannotBeUpdatedDialog();
    d.showDialog(new ArrayList<File>());
  }

  /**
   * Button that can copy the list of read only files to the clipboard.
   * 
   * @return the button.
   */
  private JButton createCopyFilesListButton() {
    JButton copyFilesListButton = new JButton(
        MessagesProvider.getInstance().getMessage("copy"));
    copyFilesListButton.addActionListener(new ActionListener() {
      
      @Override
      public void actionPerformed(ActionEvent e) {
        StringSelection selection = new StringSelection(readOlyFilesTextArea.getText());
        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        // The selection is also passed as clipboard owner, as StringSelection implements
        // ClipboardOwner.
        clipboard.setContents(selection, selection);
      }
    });
    return copyFilesListButton;
  }

  /**
   * Creates a scroll pane that contains the given text area.
   * 
   * @param area The area.
   * 
   * @return the scroll pane.
   */
  private JScrollPane createScrollPaneForArea(JTextArea area) {
    JScrollPane scrollPane = new JScrollPane(area);
    scrollPane.setBorder(BorderFactory.createLineBorder(Colors.TASK_BORDER, 1));

    // Use a thin vertical scroll bar that paints its thumb.
    ThinScrollBarUI ui = new ThinScrollBarUI();
    // Tells the thin scroll bar UI to paint the thumb, keeping the scroll position visible.
    ui.shouldPaintThumb(true);
    JScrollBar verticalScrollBar = scrollPane.getVerticalScrollBar();
    verticalScrollBar.setUI(ui);
    return scrollPane;
  }
  
  /**
   * Creates an non-editable text area with transparent background.
   * 
   * @param message Message.
   * 
   * @return The message area.
   */
  private JTextArea createMessageArea(String message) {
    JTextArea messageArea = AWTUtil.createTextArea(message);
    messageArea.setWrapStyleWord(true);
    messageArea.setOpaque(false);
    messageArea.setEditable(false);
    messageArea.setLineWrap(true);
    // The 300x30 minimum keeps the wrapping area from collapsing to one narrow line when the
    // dialog shrinks.
    messageArea.setMinimumSize(new Dimension(300, 30));
    messageArea.setHighlighter(null);
    return messageArea;
  }

  /**
   * Shows the dialog.
   * 
   * @param readOnlyFiles The read only files.
   * 
   * @return <code>true</code> if the OK button is pressed, <code>false</code> otherwise.
   */
  public boolean showDialog(List<File> readOnlyFiles) {
    // Fill the text area with files.
    StringBuilder filesPathsList = new StringBuilder();
    // One path per line. The trim below removes the trailing newline, and an empty list gives an
    // empty area.
    for (File readOnlyFile : readOnlyFiles) {
      filesPathsList.append(readOnlyFile.getPath()).append("\n");
    }
    readOlyFilesTextArea.setText(filesPathsList.toString().trim());
    
    // Packs again because the new list may change the preferred sizes since construction.
    pack();
    // Requested before the modal dialog is shown, so the button has the focus when it opens.
    getOkButton().requestFocusInWindow();
    setVisible(true);
    return getResult() == RESULT_OK;
  }
}
