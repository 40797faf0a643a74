/*
 * A modal dialog that shows an endless progress bar, a status message and a cancel button while a
 * merge runs. Its owner is the plugin workspace's parent frame when one is available. The cancel
 * button, the Escape key and the window's close events all call doCancel, which only hides the
 * dialog; subclasses can override it to add their own cancel handling. setStatus replaces the
 * message and re-packs so the dialog can resize to fit it.
 */
package com.valtevik.tasks.view;

import com.valtevik.tasks.ReviewContributeTasksPluginExtension;
import com.valtevik.ui.MessagesProvider;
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
import javax.swing.WindowConstants;

import ro.sync.exml.workspace.api.standalone.StandalonePluginWorkspace;

/**
 * Shows the status of the merge review operation.
 */
public class MergeOperationProgressDialog extends JDialog {

  /**
   * Progress bar on dialog.
   */
  private JProgressBar progressBar;
  
  /**
   * The preview text area at the middle of the dialog.
   */
  private JTextArea progressStatusArea;
  
  
  /**
   * Constructor.
   */
  public MergeOperationProgressDialog() {
    // The owner comes from a static helper because instance methods cannot run before super(). It
    // may be null, which leaves the dialog unowned; true makes it modal.
    super(getParentFrame(), true);
    
    setTitle(MessagesProvider.getInstance().getMessage("get_changes"));
    
    getContentPane().setLayout(new GridBagLayout());
    
    
    // A single-column grid: gridx stays 0 and gridy advances by one per row, giving the bar, the
    // status text and the button in that order.
    GridBagConstraints mainConstr = new GridBagConstraints();
    mainConstr.gridx = 0;
    mainConstr.gridy = 0;
    mainConstr.anchor = GridBagConstraints.NORTHWEST;
    mainConstr.fill = GridBagConstraints.HORIZONTAL;
    mainConstr.weightx = 1;
    mainConstr.insets = new Insets(10, 10, 10, 10);
    
    progressBar = new JProgressBar();
    // Indeterminate mode, because the merge reports no step count.
    progressBar.setIndeterminate(true);
    
    getContentPane().add(progressBar, mainConstr);
    mainConstr.gridy++;
    
    // The top inset is 0 so the gap below the bar is only the bar's 10-pixel bottom inset.
    mainConstr.insets = new Insets(0, 10, 10, 10);
    progressStatusArea = new JTextArea(
        MessagesProvider.getInstance().getMessage("preparing_files_for_merge"));
    progressStatusArea.setWrapStyleWord(true);
    progressStatusArea.setOpaque(false);
    progressStatusArea.setEditable(false);
    progressStatusArea.setLineWrap(true);
    progressStatusArea.setMinimumSize(new Dimension(200, 50));
    progressStatusArea.setFont(progressStatusArea.getFont().deriveFont(Font.ITALIC));
    progressStatusArea.setForeground(Colors.INACTIVE_TEXT_COLOR);
    
    getContentPane().add(progressStatusArea, mainConstr);
    mainConstr.gridy++;
    
    
    // The button keeps its preferred size and sits bottom-right instead of stretching like the
    // rows above.
    mainConstr.anchor = GridBagConstraints.SOUTHEAST;
    mainConstr.fill = GridBagConstraints.NONE;
    mainConstr.weightx = 0;

    JButton cancelButton =  new JButton(MessagesProvider.getInstance().getMessage("cancel"));
    cancelButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        doCancel();
      }
    });
    add(cancelButton, mainConstr);
    

    setMinimumSize(new Dimension(600, 100));
    // With DO_NOTHING, closing the window does not hide it by default; the windowClosing handler
    // routes it to doCancel instead.
    setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    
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
    
    ActionListener escListener = new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        doCancel();
      }
    };
    getRootPane().registerKeyboardAction(escListener, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
        JComponent.WHEN_IN_FOCUSED_WINDOW);
    
    pack();
    
    Frame parentFrame = getParentFrame();
    // Centering happens only when a parent exists; otherwise the window stays at its default
    // location.
    if (parentFrame != null) {
      setLocationRelativeTo(getParentFrame());
    }
  }

  /**
   * Get the parent frame.
   * 
   * @return The parent frame or <code>null</code>.
   */
  private static Frame getParentFrame() {
    StandalonePluginWorkspace pluginWorkspaceAccess = ReviewContributeTasksPluginExtension.getPluginWorkspaceAccess();
    return pluginWorkspaceAccess == null ? null : (Frame) pluginWorkspaceAccess.getParentFrame(); 
  }

  
  /**
   * User canceled the operation.
   * 
   */
  protected void doCancel() {
    // Hiding a modal dialog releases the caller blocked in setVisible(true).
    setVisible(false);
  }

  /**
   * Set the text info shown to the user.
   * 
   * @param status Status info.
   */
  public void setStatus(String status) {
    progressStatusArea.setText(status);
    // pack recomputes the size, so a longer status message can make the dialog grow.
    pack();
  }
}
