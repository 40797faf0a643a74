/*
 * Shows a task that is being uploaded: a wrapping title, an indeterminate progress bar, an italic
 * greyed status line and a Cancel button that calls cancelTaskUpload on the handler. The
 * components are built once in the constructor. After that, update only replaces the title and
 * status text, and only when it is given a LocalTask.
 */
package com.valtevik.tasks.view.task.renderer.local;

import com.valtevik.tasks.view.TasksOperationsHandler;
import com.valtevik.ui.MessagesProvider;
import com.valtevik.ui.constants.Colors;
import com.valtevik.ui.swing.layout.SwingUtil;
import com.valtevik.tasks.view.task.LocalTask;
import com.valtevik.tasks.view.task.Task;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;

/**
 * Displays an uploading task.
 * 
 *
 */
class UploadingTaskPanel extends LocalTaskRendererPanel {
  
  /**
   * The task title.
   */
  private final JTextArea titleTextArea = new JTextArea();
  /**
   * Progress bar.
   */
  private final JProgressBar progressBar = new JProgressBar();
  /**
   * The progress status.
   */
  private final JTextArea progressStatusArea = new JTextArea();
  
  public UploadingTaskPanel(final TasksOperationsHandler handler) {
    setBorder(
        BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(Colors.TASK_BORDER), 
            SwingUtil.createContainerRootMarginEmptyBorder()));
    
    setLayout(new GridBagLayout());
  
    GridBagConstraints mainConstr = new GridBagConstraints();
    
    // A read-only, non-opaque text area looks like a label but can wrap long titles over several
    // lines at word boundaries.
    titleTextArea.setLineWrap(true);
    titleTextArea.setWrapStyleWord(true);
    titleTextArea.setEditable(false);
    
    titleTextArea.setOpaque(false);
    
    mainConstr.gridx = 0;
    mainConstr.gridy = 0;
    mainConstr.gridwidth = 1;
    mainConstr.gridheight = 1;
    mainConstr.weightx = 1;
    mainConstr.weighty = 0;
    mainConstr.fill = GridBagConstraints.HORIZONTAL;
    mainConstr.anchor = GridBagConstraints.WEST;
    mainConstr.insets = new Insets(0, 0, 0, 0);
    add(titleTextArea, mainConstr);
  
    // Indeterminate mode animates continuously, because the panel is never given an amount of
    // progress.
    progressBar.setIndeterminate(true);
  
    mainConstr.gridy ++;
    mainConstr.insets = new Insets(7, 0, 0, 0);
    add(progressBar, mainConstr);
    
    
    progressStatusArea.setLineWrap(true);
    progressStatusArea.setWrapStyleWord(true);
    progressStatusArea.setEditable(false);
    
    progressStatusArea.setOpaque(false);

    // The 50 by 50 minimum keeps GridBagLayout from shrinking the status area to nothing when
    // space is short.
    progressStatusArea.setMinimumSize(new Dimension(50, 50));
    progressStatusArea.setFont(progressStatusArea.getFont().deriveFont(Font.ITALIC));
    progressStatusArea.setForeground(Colors.INACTIVE_TEXT_COLOR);
    mainConstr.gridy ++;
    add(progressStatusArea, mainConstr);
  
    
    mainConstr.gridy ++;
    // The button keeps its natural size and is aligned to the right, 16 pixels below the status
    // text.
    mainConstr.fill = GridBagConstraints.NONE;
    mainConstr.anchor = GridBagConstraints.EAST;
    mainConstr.insets = new Insets(16, 0, 0, 0);
    JButton cancelBtn = new JButton(MessagesProvider.getInstance().getMessage("cancel"));
    cancelBtn.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // Cancelling is left entirely to the handler; the panel does not change its own display
        // here.
        handler.cancelTaskUpload();
      }
    });
    add(cancelBtn, mainConstr);
  }

  @Override
  public void update(Task task) {
    // Other task types are ignored, so the panel keeps showing its previous text.
    if (task instanceof LocalTask) {
      LocalTask localTask = (LocalTask) task;
      
      titleTextArea.setText(localTask.getTitle());
      progressStatusArea.setText(localTask.getUploadStatus());
    }
  }
}
