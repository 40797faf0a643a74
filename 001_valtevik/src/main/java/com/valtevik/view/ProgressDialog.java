/*
 * Shows a modal dialog with an indeterminate progress bar, an italic status text and a Cancel
 * button, stacked in one GridBag column. Every way of dismissing it (the button, the window close
 * box and the Escape key) calls doCancel, which only hides the dialog. Because doCancel is
 * protected, a subclass can add its own cancel work there. setStatus replaces the status text and
 * then re-sizes the dialog to fit it.
 */
package com.valtevik.view;

import com.valtevik.ui.AWTUtil;
import com.valtevik.ui.MessagesProvider;
import com.valtevik.ui.UserInteractionHelper;
import com.valtevik.ui.constants.Colors;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;

/**
 * Progress dialog.
 *
 */
public class ProgressDialog extends JDialog {

  /**
   * The progress bar.
   */
  private JProgressBar progressBar;
  /**
   * This displays what happens while preparing
   * the files to merge.
   */
  private JTextArea progressStatusArea;

  /**
   * Constructor.
   */
  public ProgressDialog(String title) {
    // The dialog is modal, so a setVisible(true) call on it blocks until doCancel or other code
    // hides it.
    super(UserInteractionHelper.getDialogsParentFrame(), true);
    this.setTitle(title);
    getContentPane().setLayout(new GridBagLayout());

    GridBagConstraints mainConstr = new GridBagConstraints();

    mainConstr.gridx = 0;
    mainConstr.gridy = 0;
    mainConstr.anchor = GridBagConstraints.NORTHWEST;
    mainConstr.fill = GridBagConstraints.HORIZONTAL;
    mainConstr.weightx = 1;
    mainConstr.insets = new Insets(10, 10, 10, 10);
    progressBar = new JProgressBar();
    progressBar.setIndeterminate(true);
    getContentPane().add(progressBar, mainConstr);

    mainConstr.gridy ++;
    // The top inset drops to 0 here, so the gap between the bar and the text stays 10 pixels
    // instead of 20.
    mainConstr.insets = new Insets(0, 10, 10, 10);
    progressStatusArea = AWTUtil.createTextArea(MessagesProvider.getInstance().getMessage("preparing_files_for_merge"));
    progressStatusArea.setWrapStyleWord(true);
    progressStatusArea.setOpaque(false);
    progressStatusArea.setEditable(false);
    progressStatusArea.setLineWrap(true);
    progressStatusArea.setMinimumSize(new Dimension(200, 50));
    progressStatusArea.setFont(progressStatusArea.getFont().deriveFont(Font.ITALIC));
    progressStatusArea.setForeground(Colors.INACTIVE_TEXT_COLOR);
    getContentPane().add(progressStatusArea, mainConstr);
    
    mainConstr.gridy++;
    // The button row keeps its preferred size (no fill, zero weight) and sits at the right edge.
    mainConstr.anchor = GridBagConstraints.EAST;
    mainConstr.fill = GridBagConstraints.NONE;
    mainConstr.weightx = 0;
    JButton cancelButton = new JButton(MessagesProvider.getInstance().getMessage("cancel"));
    cancelButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        doCancel();
      }
    });
    add(cancelButton, mainConstr);
    
    setMinimumSize(new Dimension(600, 100));
    
    // Closing through the window frame does not dispose the dialog; windowClosing routes it to
    // doCancel instead.
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosed(WindowEvent e) {
        doCancel();
      }
      @Override
      public void windowClosing(WindowEvent e) {
        doCancel();
      }
    });
  
    ActionListener actionListener = 
        new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent actionEvent) {
        doCancel(); 
      }
    };
    // WHEN_IN_FOCUSED_WINDOW makes Escape cancel no matter which child has focus.
    getRootPane().registerKeyboardAction(actionListener, KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
    
    // The size must be known before setLocationRelativeTo can center the dialog on the parent.
    pack();
    
    Frame parentFrame = UserInteractionHelper.getDialogsParentFrame();
    if(parentFrame != null) {
      setLocationRelativeTo(parentFrame);
    }
  }

  /**
   * Do cancel.
   */
  protected void doCancel() {
    setVisible(false);
  }

  /**
   * Sets the status text.
   * 
   * @param status The text to set.
   */
  public void setStatus(String status) {
    this.progressStatusArea.setText(status);
    // Repacking grows or shrinks the dialog to the new text, but never below the 600x100 minimum
    // set in the constructor.
    this.pack();
  }
}
