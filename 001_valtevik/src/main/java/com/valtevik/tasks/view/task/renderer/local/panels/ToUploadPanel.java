package com.valtevik.tasks.view.task.renderer.local.panels;

import com.valtevik.tasks.view.TasksOperationsHandler;
import com.valtevik.tasks.view.task.LocalTask;
import com.valtevik.tasks.view.task.Task;
import com.valtevik.tasks.view.task.renderer.local.LocalTaskRendererPanel;
import com.valtevik.ui.AWTUtil;
import com.valtevik.ui.ComponentsNames;
import com.valtevik.ui.MessagesProvider;
import com.valtevik.ui.MultilineLabel;
import com.valtevik.ui.constants.Colors;
import com.valtevik.ui.swing.layout.SwingUtil;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.border.Border;

/**
 * Base of the local task panels that lead to the upload. Gives the "New task" header, the area
 * with the error of the last upload, the section headers and the buttons row (an extra button,
 * Upload and Cancel). Each <code>add…</code> method moves the constraints to the next row itself.
 */
public abstract class ToUploadPanel extends LocalTaskRendererPanel {

  /**
   * The border of the panel.
   */
  private static final Border TASK_DEFAULT_BORDER = 
      BorderFactory.createCompoundBorder(
          BorderFactory.createLineBorder(Colors.TASK_BORDER),
          // Inner margin
          SwingUtil.createContainerMarginEmptyBorder()
          );

  /**
   * The tasks operations handler.
   */
  protected TasksOperationsHandler tasksOperationsHandler;

  /**
   * The button that uploads the task, through {@link #uploadTask()}.
   */
  protected JButton uploadButton;

  /**
   * The padding inside the border of a title area, from the font metrics.
   */
  protected int extraSpaceForTitleBorder = 5;

  /**
   * Shows the error of the last upload.
   */
  private final MultilineLabel errorsArea = new MultilineLabel();

  /**
   * Constructor.
   * 
   * @param handler The tasks operations handler.
   */
  protected ToUploadPanel(TasksOperationsHandler handler) {
    tasksOperationsHandler = handler;
    setBorder(TASK_DEFAULT_BORDER);

    // Compute some extra space based on the font metrics
    JTextArea textArea = AWTUtil.createTextArea(null);
    // The metrics come from a text area. If they are null, the default of 5 stays.
    FontMetrics fm = textArea.getFontMetrics(textArea.getFont());
    if (fm != null) {
      // For example, a max descent of 4 makes the title padding 5 pixels on each side (see
      // getTitleBorder).
      extraSpaceForTitleBorder = fm.getMaxDescent();
    }

    uploadButton = new JButton(MessagesProvider.getInstance().getMessage("upload"));
    uploadButton.setName(ComponentsNames.UPLOAD_BUTTON_NAME.toString());
    // The listener calls the subclass's uploadTask on click, after the subclass constructor has
    // finished.
    uploadButton.addActionListener(e -> uploadTask());
  }

  /**
   * Uploads the task. Called by the upload button.
   */
  protected abstract void uploadTask();

  /**
   * @param color The color of the line.
   * 
   * @return The border of a title area: a line, with space to avoid overlapping the text.
   */
  protected Border getTitleBorder(Color color) {
    // Per side: a 1-pixel line plus extraSpaceForTitleBorder + 1 of padding; with 4 that is 1 + 5
    // = 6 pixels.
    return BorderFactory.createCompoundBorder(
        BorderFactory.createLineBorder(color, 1),
        BorderFactory.createEmptyBorder(
            extraSpaceForTitleBorder + 1, extraSpaceForTitleBorder + 1, 
            extraSpaceForTitleBorder + 1, extraSpaceForTitleBorder + 1));
  }

  /**
   * Adds the "New task" header.
   * 
   * @param mainConstr Constraints for the main panel.
   */
  protected void addNewTaskLabel(GridBagConstraints mainConstr) {
    JLabel newTaskLabel = new JLabel(MessagesProvider.getInstance().getMessage("new_task"));
    Font initialFont = newTaskLabel.getFont();
    // Four points larger than the label default, for example 12 -> 16.
    newTaskLabel.setFont(initialFont.deriveFont(initialFont.getSize() + 4f));

    // Increments before adding: a caller starting at gridy 0 puts this header in row 1, and each
    // later add takes the next row.
    mainConstr.gridy++;
    mainConstr.weighty = 0;
    mainConstr.fill = GridBagConstraints.NONE;
    mainConstr.anchor = GridBagConstraints.WEST;
    mainConstr.insets = new Insets(0, 0, 0, 0);
    add(newTaskLabel, mainConstr);
  }

  /**
   * Adds the area with the error of the last upload. It is shown only when there is one.
   * 
   * @param mainConstr Constraints for the main panel.
   */
  protected void addErrorsArea(GridBagConstraints mainConstr) {
    errorsArea.setForeground(Colors.ERROR_COLOR);
    // Hidden until update() receives a non-empty message.
    errorsArea.setVisible(false);

    mainConstr.gridy++;
    mainConstr.weighty = 0;
    mainConstr.fill = GridBagConstraints.HORIZONTAL;
    mainConstr.anchor = GridBagConstraints.WEST;
    mainConstr.insets = new Insets(7, 0, 0, 0);
    add(errorsArea, mainConstr);
  }

  /**
   * Adds the header of a section.
   * 
   * @param messageKey The key of the section title.
   * @param mainConstr Constraints for the main panel.
   * 
   * @return The header.
   */
  protected JLabel addSectionHeader(String messageKey, GridBagConstraints mainConstr) {
    JLabel sectionHeader = new JLabel(MessagesProvider.getInstance().getMessage(messageKey));

    mainConstr.gridy++;
    mainConstr.weighty = 0;
    mainConstr.fill = GridBagConstraints.HORIZONTAL;
    mainConstr.anchor = GridBagConstraints.WEST;
    mainConstr.insets = new Insets(16, 0, 0, 0);
    add(sectionHeader, mainConstr);
    return sectionHeader;
  }

  /**
   * Adds the buttons row: the extra button, Upload and Cancel.
   * 
   * @param mainConstr  Constraints for the main panel.
   * @param extraButton A button shown before Upload, or <code>null</code>.
   */
  protected void addActions(GridBagConstraints mainConstr, JButton extraButton) {
    //Panel which holds the buttons
    JPanel buttonsPanel = new JPanel();
    buttonsPanel.setOpaque(false);
    buttonsPanel.setLayout(new BoxLayout(buttonsPanel, BoxLayout.X_AXIS));
    // Leading glue pushes the buttons to the right edge.
    buttonsPanel.add(Box.createHorizontalGlue());
    if (extraButton != null) {
      buttonsPanel.add(extraButton);
      // The gap is added only with an extra button, so Upload never has a stray gap before it.
      buttonsPanel.add(Box.createHorizontalStrut(7));
    }
    buttonsPanel.add(uploadButton);
    buttonsPanel.add(Box.createHorizontalStrut(7));
    JButton cancelButton = new JButton(MessagesProvider.getInstance().getMessage("cancel"));
    cancelButton.addActionListener(e -> tasksOperationsHandler.cancelLocalTask());
    buttonsPanel.add(cancelButton);

    mainConstr.gridy++;
    mainConstr.weighty = 0;
    mainConstr.fill = GridBagConstraints.HORIZONTAL;
    mainConstr.anchor = GridBagConstraints.WEST;
    mainConstr.insets = new Insets(16, 0, 0, 0);
    add(buttonsPanel, mainConstr);
  }

  /**
   * Shows the error of the last upload of the local task, if any.
   * 
   * @param task The local task.
   */
  @Override
  public void update(Task task) {
    String errorMessage = ((LocalTask) task).getErrorMessage();
    errorsArea.setText(errorMessage);
    // A null or empty message hides the area, so no empty red row takes space.
    errorsArea.setVisible(errorMessage != null && !errorMessage.isEmpty());
  }
}
