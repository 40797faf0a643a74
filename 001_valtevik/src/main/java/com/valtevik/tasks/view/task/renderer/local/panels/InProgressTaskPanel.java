package com.valtevik.tasks.view.task.renderer.local.panels;

import com.valtevik.connection.ExplanationMessageWithLinkWord;
import com.valtevik.connection.ServerFeatureDetector;
import com.valtevik.tasks.controller.LocalTaskHandler;
import com.valtevik.tasks.view.TasksOperationsHandler;
import com.valtevik.tasks.view.task.LocalTask;
import com.valtevik.tasks.view.task.Task;
import com.valtevik.tasks.view.task.renderer.DateFormaterUtil;
import com.valtevik.tasks.view.task.renderer.local.LocalTaskDropTargetListener;
import com.valtevik.tasks.view.task.renderer.local.LocalTaskRendererPanel;
import com.valtevik.tasks.view.task.renderer.local.ManageIgnoredResourcesDialog;
import com.valtevik.tasks.view.task.renderer.local.filestable.ToUploadFilesTable;
import com.valtevik.tasks.view.task.renderer.resources.TopicReferenceInfo;
import com.valtevik.ui.AWTUtil;
import com.valtevik.ui.ComponentsNames;
import com.valtevik.ui.IconsProvider;
import com.valtevik.ui.MessagesProvider;
import com.valtevik.ui.MultilineLabel;
import com.valtevik.ui.UserInteractionHelper;
import com.valtevik.ui.constants.Colors;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.text.DefaultCaret;
import javax.swing.text.Document;
import javax.swing.text.NumberFormatter;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.basic.util.PlatformDetector;
import ro.sync.basic.util.URLUtil;
import ro.sync.exml.workspace.api.standalone.ui.PopupMenu;
import ro.sync.exml.workspace.api.standalone.ui.ToolbarButton;

/**
 * Panel that contains information about the local task component, which includes:
 * <ul>
 *    <li>Task summary</li>
 *    <li>Documents that take part in the task</li>
 *    <li>Due date for the task (if supported by the Tasks server)</li>
 *    <li>Upload button.</li>
 * </ul>
 */
public class InProgressTaskPanel extends ToUploadPanel {

  private static final Logger log = LoggerFactory.getLogger(InProgressTaskPanel.class);

  /**
   * Indentation for the contents inside the different sections of the task panel.
   */
  private static final int SECTION_INDENT = 16;
  /**
   * Task summary area.
   */
  private final JTextArea titleTextArea = AWTUtil.createTextArea(null);

  /**
   * Table with review files. 
   */
  private ToUploadFilesTable reviewFilesTable;

  /**
   * The context map that will help ox discover the files.
   */
  private final MultilineLabel rootMapLabel = new MultilineLabel();
  /**
   * The DITAVAL file that will help ox discover the files.
   */
  private final MultilineLabel ditavalLabel = new MultilineLabel();

  /**
   * The panel that shows the context map.
   */
  private final JPanel rootMapPanel = new BGPaintPanel();
  /**
   * The panel that shows the DITAVAL.
   */
  private final JPanel ditavalPanel = new BGPaintPanel();
  /**
   * Label header above 'Review files' table.
   */
  private JLabel reviewFilesHeader;
  /**
   * A label that gives information about how to use the 'review files' section.
   */
  private ExplanationMessageWithLinkWord reviewFilesMessageArea;
  /**
   * The border of the task summary area.
   */
  protected final Border titleBorder;
  /**
   * The border of the task summary area when the summary is missing.
   */
  private final Border textAreaErrorBorder;

  /**
   * The action for removing the context map.
   */
  private AbstractAction removeContextMapAction;
  /**
   * The action for removing the ditaval.
   */
  private AbstractAction removeDITAVALAction;
  /**
   * Contextual action that opens the context map in a new editor tab.
   */
  private AbstractAction openContextMapContextualAction;
  /**
   * Contextual action that opens the ditaval file in a new editor tab.
   */
  private AbstractAction openDITAVALContextualAction;
  /**
   * Shows whether something is dropped over the dita context section.
   */
  protected boolean dropOverDITAContext;
  /**
   * Shows whether something is dropped over the review files section.
   */
  private boolean dropOverReviewFiles;
  /**
   * Header label of the dita context section.
   */
  private JLabel ditaContextHeader;
  /**
   * Explains what is this option and how can be useful.
   */
  private ExplanationMessageWithLinkWord ditaContextMessageArea;
  /**
   * Error message that is shown when the title of the task is missing.
   */
  private JLabel emptyTitleMessageLabel;
  /**
   * Error message that is shown when the list of review files is empty.
   */
  private JLabel emptyReviewFilesMessageLabel;
  /**
   * Panel containing the ignored resources message and the clear ignored resources button.
   */
  private JPanel reviewFilesIgnoredResourcesPanel;

  /**
   * Constant used to identify the action performed when the user clicks the next button 
   * or presses enter in the summary area.
   */
  private static final String TASK_NEXT = "task.next.actionkey";
  
  /**
   * Constant used to identify the action that uploads the task when the user 
   * presses enter in the summary area.
   */
  private static final String TASK_UPLOAD = "task.upload.actionkey";

  /**
   * Mouse listener for highlighting the ditaval panel when hovering the mouse over it.
   */
  private MouseAdapter ditavalMouseEventHandler;
  /**
   * Mouse listener for highlighting the context map panel when hovering the mouse over it.
   */
  private MouseAdapter contextMapMouseEventHandler;
  /**
   * Checkbox option that allows the user to decide whether he wants to include the references of the docs that take part in the task.
   */
  private JCheckBox includeReferencesOption;
  /**
   * Panel containing the include references checkbox and label.
   */
  private JPanel includeReferencesPanel;
  /**
   * A button that allows the user to open a reference preview.
   */
  private JButton nextButton;

  /**
   * A panel that can paint a background.
   */
  private class BGPaintPanel extends JPanel {
    /**
     * Create a panel with a grid bag layout.
     */
    public BGPaintPanel() {
        super(new GridBagLayout());
    }
    
    /**
     * Paint the panel with its parent's background colour when opaque.
     * 
     * @param g The graphics context used for painting.
     */
    @Override
    protected void paintComponent(Graphics g) {
        // The parent's colour is filled first and the panel's own paint runs after it, so a
        // translucent hover colour blends with the parent's background rather than with stale
        // pixels.
        if (isOpaque()) { 
          // A fully transparent background needs no base fill.
          if (getBackground().getAlpha() != 0) {
            g.setColor(getParent().getBackground());
            g.fillRect(0, 0, getWidth(), getHeight());
          }
        }
        
        super.paintComponent(g);
    }
  }
  
  /**
   * The ENTER keystroke.
   */
  private KeyStroke enter = KeyStroke.getKeyStroke("ENTER");
  
  /**
   * The CTRL + ENTER keystroke.
   */
  private KeyStroke ctrlEnter = KeyStroke.getKeyStroke("ctrl ENTER");
  /**
   * The spinner that allows for changing the due date for the task.
   */
  private JSpinner dueDaysNoField;
  /**
   * 
   * Constructor for the panel.
   * 
   * @param handler The tasks operations handler.
   * @param serverFeatureDetector The server feature detector.
   */
  public InProgressTaskPanel(
      TasksOperationsHandler handler, ServerFeatureDetector serverFeatureDetector) {
    super(handler);
    
    setName(ComponentsNames.TO_UPLOAD_LOCAL_TASK.toString());
    setLayout(new GridBagLayout());
    
    titleBorder = getTitleBorder(Colors.TASK_BORDER);
    textAreaErrorBorder = BorderFactory.createCompoundBorder(
        BorderFactory.createLineBorder(Colors.ERROR_COLOR, 2),
        BorderFactory.createEmptyBorder(extraSpaceForTitleBorder, extraSpaceForTitleBorder, extraSpaceForTitleBorder, extraSpaceForTitleBorder)
        );
    
    GridBagConstraints mainConstr = new GridBagConstraints();
    mainConstr.gridx = 0;
    mainConstr.gridy = 0;
    mainConstr.gridwidth = 1;
    mainConstr.gridheight = 1;
    mainConstr.weightx = 1.0;
    mainConstr.weighty = 0.0;
    mainConstr.insets = new Insets(0,0,0,0);
    
    // Header message
    addNewTaskLabel(mainConstr);

    addErrorsArea(mainConstr);
    
    // Task summary area
    addTitleSection(mainConstr);
    
    // Review files
    addReviewFilesSection(mainConstr);

    // DITA Context section, including context map and DITAVAL
    addDITAContextSection(mainConstr);
    
    // Due date
    addDuedateSection(mainConstr, serverFeatureDetector.isFeatureAvailable(ServerFeatureDetector.Feature.DUE_DATE));
    
    // Include reference option
    addIncludeReferencesSection(mainConstr);
    
    // Preview button
    nextButton = createNextButton(handler);
    
    
    addActions(mainConstr, nextButton);
    createDropTarget(this);
  }
  
  /**
   * Validates and uploads the local task, detecting its reference files.
   */
  @Override
  protected void uploadTask() {
    boolean isValid = validateLocalTaskContent(tasksOperationsHandler);
    
    if(isValid) {
      saveTaskTitle(tasksOperationsHandler);
      LocalTaskHandler localTaskHandler = tasksOperationsHandler.getLocalTaskHandler();
      tasksOperationsHandler.uploadLocalTask(() -> localTaskHandler.detectReferenceFiles(), null);
    }
  }

  /**
   * Creates the preview button for the local task.
   * 
   * @param handler The tasks operations handler.
   * @return The preview button.
   */
  private JButton createNextButton(TasksOperationsHandler handler) {
    JButton nextButton = new JButton(MessagesProvider.getInstance().getMessage("Next") + " >");
    nextButton.setName(ComponentsNames.NEXT_BUTTON_NAME.toString());
    
    ActionMap actions = titleTextArea.getActionMap();
    actions.put(TASK_NEXT, new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        nextButton.doClick();
      }
    });
    
    actions.put(TASK_UPLOAD, new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        uploadButton.doClick();
      }
    });
    
    nextButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        boolean isValid = validateLocalTaskContent(handler);
        
        if(isValid) {
          saveTaskTitle(handler);
          handler.previewLocalTaskRefrences();
        }
      }
    });
    
    return nextButton;
  }
  
  /**
   * Checks that the local task has a title and review files, showing the error messages otherwise.
   * 
   * @param handler The tasks operations handler.
   * @return <code>true</code> if the local task is valid.
   */
  private boolean validateLocalTaskContent(TasksOperationsHandler handler) {
    boolean localTaskValid = true;
    
    String title = titleTextArea.getText();
    // Whitespace-only titles count as empty here, while requestFocusInTitleIfEmpty only checks for
    // a truly empty string.
    final boolean titleIsEmpty = title == null  || title.trim().isEmpty();
    final boolean reviewFilesEmpty = reviewFilesTable.getRowCount() == 0;
    if (titleIsEmpty || reviewFilesEmpty) {
      localTaskValid = false;
      
      // The error display is updated later on the event thread, but the result is returned
      // immediately, so callers abort before the messages appear.
      AWTUtil.invokeLater(() -> {
        if (titleIsEmpty) {
          updateTitleTextAreaDisplay(true);
          // Make sure the user is able to see the message and fill the field.
          requestFocusInTitleIfEmpty();
          handler.getLocalTaskHandler().scrollToLocalTaskVisible();  
        }
        
        if (reviewFilesEmpty) {
          updateReviewFilesErrorDisplay(true);
          // scrollRectToVisible on this panel uses the label's bounds, which are relative to this
          // panel, its parent.
          scrollRectToVisible(emptyReviewFilesMessageLabel.getBounds());
        }
          
      });
    } 
    
    return localTaskValid;
  }


  /**
   * Adds the DITA of context section.
   * 
   * @param mainConstr Constraints for the main panel.
   */
  private void addDITAContextSection(GridBagConstraints mainConstr) {
    ditaContextMessageArea = new ExplanationMessageWithLinkWord(MessagesProvider.getInstance().getMessage("context_map_explanation"), Colors.TASK_INFO_MESSAGES_FG, true, true);
    ditaContextMessageArea.setDropTarget(createDropTarget(ditaContextMessageArea));
    
    ditaContextHeader = addSectionHeader("dita_context", mainConstr);
    
    // Context map section.
    populateDITARootMapSection();
    mainConstr.gridy ++;
    mainConstr.insets = new Insets(7, SECTION_INDENT, 0, 0);
    add(rootMapPanel, mainConstr);
    
    // DITAVAL section
    populateDITAVALSection();
    mainConstr.gridy ++;
    mainConstr.insets = new Insets(7, SECTION_INDENT, 0, 0);
    add(ditavalPanel, mainConstr);
    
    mainConstr.gridy ++;
    add(ditaContextMessageArea, mainConstr);
 }
  
  /**
   * Add the due date section.
   * 
   * @param mainConstr Constraints for the main panel.
   * @param dueDateFeatureAvailable <code>true</code> if the server supports due dates.
   */
  private void addDuedateSection(GridBagConstraints mainConstr, boolean dueDateFeatureAvailable) {
    JLabel dueDateHeader = addSectionHeader("due_date", mainConstr);
    dueDateHeader.setEnabled(dueDateFeatureAvailable);
    
    JPanel duedatePickerPanel = new JPanel(new GridBagLayout());
    GridBagConstraints constr = new GridBagConstraints();
    constr.gridx = 0;
    constr.gridy = 0;
    constr.gridwidth = 1;
    constr.gridheight = 1;
    constr.weightx = 0.0;
    constr.weighty = 0.0;
    constr.anchor = GridBagConstraints.WEST;
    constr.insets.right = 4;
    JLabel expiresInLabel = new JLabel(MessagesProvider.getInstance().getMessage("due_in"), IconsProvider.getInstance().getIcon(dueDateFeatureAvailable ? "/DueDate16.png" : "/DueDateDisabled16.png"), SwingConstants.CENTER);
    if (!dueDateFeatureAvailable) {
      expiresInLabel.setForeground(Colors.INACTIVE_TEXT_COLOR);
    }
    duedatePickerPanel.add(expiresInLabel, constr);

    dueDaysNoField = new JSpinner();
    dueDaysNoField.setEnabled(dueDateFeatureAvailable);
    // The due date is limited to 0 to 1000 days in steps of 1, and 0 means no due date. The model
    // is set before the editor is made, so the editor's formatter takes these limits.
    dueDaysNoField.setModel((new SpinnerNumberModel(Integer.valueOf(0),  Integer.valueOf(0), Integer.valueOf(1000) , Integer.valueOf(1))));
    javax.swing.JSpinner.NumberEditor dueDaysNoFieldEditor = new JSpinner.NumberEditor(dueDaysNoField);
    dueDaysNoField.setEditor(dueDaysNoFieldEditor);
    JFormattedTextField dueDaysNoTextField = dueDaysNoFieldEditor.getTextField();
    dueDaysNoTextField.setEditable(dueDateFeatureAvailable);
    dueDaysNoTextField.setColumns(5);
    javax.swing.text.NumberFormatter formatter = (NumberFormatter)dueDaysNoTextField.getFormatter();
    // Keystrokes that do not parse as a number are rejected outright, and each valid edit commits
    // at once, so the change listener fires as the user types.
    formatter.setAllowsInvalid(false);
    formatter.setCommitsOnValidEdit(true);
    
    JLabel dueDateLabel = new JLabel(MessagesProvider.getInstance().getMessage("no_due_date_set"));
    dueDateLabel.setEnabled(false);
    
    dueDaysNoField.addChangeListener(new ChangeListener() {
      
      @Override
      public void stateChanged(ChangeEvent e) {
        Object days = dueDaysNoField.getValue();
        Long duedate = null;
        // A non-Integer value is ignored entirely, and the handler's due date is left unchanged.
        if (days instanceof Integer) {
          int dueDays = (int)days;
          if (dueDays > 0) {
            Calendar calendar = Calendar.getInstance();
            // The deadline is N days from now at 23:59 local time, with the seconds left as they
            // are. For example, 3 days from Monday 10:15 gives Thursday 23:59.
            calendar.add(Calendar.DATE, dueDays);
            calendar.set(Calendar.HOUR_OF_DAY, 23);
            calendar.set(Calendar.MINUTE, 59);
            duedate = calendar.getTimeInMillis();
            dueDateLabel.setText(MessageFormat.format(
                MessagesProvider.getInstance().getMessage("current_due_date"), 
                DateFormaterUtil.formatDateInCurrentContext(duedate, true)));
            
          } else {
            dueDateLabel.setText(MessagesProvider.getInstance().getMessage("no_due_date_set"));
            
          }
          
          tasksOperationsHandler.getLocalTaskHandler().setDueDate(duedate);
        }
      }
    });
    
    expiresInLabel.setLabelFor(dueDaysNoField);
    constr.anchor = GridBagConstraints.WEST;
    constr.gridx ++;
    constr.weightx = 1.0;
    constr.insets = new Insets(0,7,0,0);
    duedatePickerPanel.add(dueDaysNoField, constr);
    
    // The current due date text is only added when the server supports due dates, so it is never
    // shown when the feature is off.
    if (dueDateFeatureAvailable) {
      constr.gridy ++;
      constr.gridx = 0;
      constr.weightx = 1.0;
      constr.gridwidth = 2;
      constr.insets = new Insets(7,0,0,0);
      duedatePickerPanel.add(dueDateLabel, constr);
    }
    
    mainConstr.gridy ++;
    mainConstr.insets = new Insets(7, SECTION_INDENT, 0, 0);
    add(duedatePickerPanel, mainConstr);
    
    // When the feature is missing, the section stays visible but disabled, and an explanation is
    // placed below it.
    if (!dueDateFeatureAvailable) {
      JTextPane dueDateNotAvailableArea = new ExplanationMessageWithLinkWord(MessagesProvider.getInstance().getMessage("feature_not_available_explanation"), Colors.TASK_INFO_MESSAGES_FG, true, true);
      mainConstr.gridy++;
      add(dueDateNotAvailableArea, mainConstr);
    }
  }

  
  /**
   * Creates the 'Include all references' section.
   * 
   * @param mainConstr Constraints for the main panel.
   */
  private void addIncludeReferencesSection(GridBagConstraints mainConstr) {
    includeReferencesPanel = new JPanel(new GridBagLayout());
    GridBagConstraints constr = new GridBagConstraints();
    constr.gridx = 0;
    constr.gridy = 0;
    constr.gridwidth = 1;
    constr.gridheight = 1;
    constr.weightx = 0.0;
    constr.weighty = 0.0;
    constr.fill = GridBagConstraints.NONE;
    constr.anchor = GridBagConstraints.NORTHWEST;
    constr.insets = new Insets(0,0,0,0);
    
    // Sets up the checkbox.
    includeReferencesOption = new JCheckBox();
    
    // This default is pushed to the handler further down, so the model matches the checkbox before
    // any user click.
    boolean includeRefsCheckboxDefaultValue = true;
    includeReferencesOption.setSelected(includeRefsCheckboxDefaultValue);
    includeReferencesOption.setBorder(null);
    
    // Updates the the include references property when checkbox state changes.
    includeReferencesOption.addActionListener(e -> {
      LocalTaskHandler localTaskHandler = tasksOperationsHandler.getLocalTaskHandler();
      localTaskHandler.setIncludeReferences(includeReferencesOption.isSelected());
      
      // Do not allow ending the process if checkbox is not selected.
      nextButton.setEnabled(includeReferencesOption.isSelected());
    });

    includeReferencesPanel.add(includeReferencesOption, constr);
    
    tasksOperationsHandler.getLocalTaskHandler().setIncludeReferences(includeRefsCheckboxDefaultValue);
    
    constr.gridx ++;
    constr.fill = GridBagConstraints.HORIZONTAL;
    constr.weightx = 1.0;
    constr.insets = new Insets(0,4,0,0);
    
    // Adds the checkbox label.
    MultilineLabel includeReferencesLabel = new MultilineLabel();
    includeReferencesLabel.setText(MessagesProvider.getInstance().getMessage("include_references"));
    includeReferencesPanel.add(includeReferencesLabel, constr);
    
    mainConstr.gridy++;
    mainConstr.fill = GridBagConstraints.HORIZONTAL;
    mainConstr.weightx = 1.0;
    mainConstr.insets = new Insets(16, 0, 0, 0);
    add(includeReferencesPanel, mainConstr);
  }

  /**
   * Create DITAVAL information and actions section.
   */
  private void populateDITAVALSection() {
    ditavalPanel.setOpaque(false);
    
    TasksOperationsHandler handler = tasksOperationsHandler;
    final PopupMenu ditavalPopupMenu = new PopupMenu();
    
    ditavalLabel.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        if (SwingUtilities.isLeftMouseButton(e) 
            && e.getClickCount() == 2 
            && e.getModifiersEx() == 0) {
          URL localTaskDITAVAL = handler.getLocalTaskHandler().getDitaval();
          if (localTaskDITAVAL != null) {
            handler.openInEditor(localTaskDITAVAL);
          }
        }
      }
    });

    openDITAVALContextualAction = new AbstractAction(MessagesProvider.getInstance().getMessage("open_in_editor")) {
      @Override
      public void actionPerformed(ActionEvent e) {
        URL localTaskDITAVAL = handler.getLocalTaskHandler().getDitaval();
        if (localTaskDITAVAL != null) {
          handler.openInEditor(localTaskDITAVAL);
        }
      }
      
      @Override
      public boolean isEnabled() {
        return handler.getLocalTaskHandler().getDitaval() != null;
      }
    };
    
    ditavalPopupMenu.add(openDITAVALContextualAction);

    AbstractAction chooseDITAVAL = new AbstractAction(
        MessagesProvider.getInstance().getMessage("choose_ditaval"), IconsProvider.getInstance().getIcon("/EditContextMap.png")) {
      @Override
      public void actionPerformed(ActionEvent e) {
        changeDITAVAL();
      }
    };
    ditavalPopupMenu.add(chooseDITAVAL);
    
    removeDITAVALAction = new AbstractAction(
        MessagesProvider.getInstance().getMessage("remove"), IconsProvider.getInstance().getIcon("/Delete16.png")) {
      @Override
      public void actionPerformed(ActionEvent e) {
        // The title is saved before the change, presumably because the handler change triggers an
        // update() that reloads the summary from the task.
        saveTaskTitle(handler);
        handler.getLocalTaskHandler().setDitaval(null);
      }
      
      @Override
      public boolean isEnabled() {
        return handler.getLocalTaskHandler().getDitaval() != null;
      }
    };
    
    ditavalPopupMenu.addSeparator();
    ditavalPopupMenu.add(removeDITAVALAction);
    
    ditavalLabel.setComponentPopupMenu(ditavalPopupMenu);
    
    GridBagConstraints constr = new GridBagConstraints();
    constr.gridx = 0;
    constr.gridy = 0;
    constr.gridwidth = 1;
    constr.gridheight = 1;
    constr.weightx = 1.0;
    constr.weighty = 0.0;
    constr.insets.right = 4;
    JLabel icon = new JLabel(IconsProvider.getInstance().getIcon("/ProfilingToolbar16.png"));
    ditavalPanel.add(icon, constr);
    
    constr.gridx ++;
    constr.fill = GridBagConstraints.HORIZONTAL;
    constr.anchor = GridBagConstraints.WEST;
    constr.insets = new Insets(0,0,0,7);
    ditavalPanel.add(ditavalLabel, constr);
    
    // The drop target is registered on the panel but built for the label, so drag locations are
    // taken relative to the label.
    ditavalPanel.setDropTarget(createDropTarget(ditavalLabel));
    
    
    ToolbarButton editDITAVALButton = new ToolbarButton(chooseDITAVAL, false);
    constr.gridx ++;
    constr.weightx = 0.0;
    constr.fill = GridBagConstraints.NONE;
    constr.insets = new Insets(0,7,0,0);
    ditavalPanel.add(editDITAVALButton, constr);
    
    // Creates the button to remove the ditaval.
    ToolbarButton removeDITAVALButton = new ToolbarButton(removeDITAVALAction, false) {
      // setVisible is overridden so the button keeps its place in the layout and the row does not
      // shift on hover; it is only painted when it is marked shown and the remove action is
      // enabled.
      boolean show = false;
      @Override
      public void setVisible(boolean visible) {
        show = visible;
      }
      
      @Override
      public void paint(Graphics g) {
        // Painting is also gated on the action being enabled, so with no DITAVAL set the button
        // never appears, even while the row is hovered.
        if (show && removeDITAVALAction.isEnabled()) {
          super.paint(g);
        }
      }
    };
    
    constr.gridx ++;
    constr.insets.left = 0;
    ditavalPanel.add(removeDITAVALButton, constr);
    
    // Initially not visible.
    removeDITAVALButton.setVisible(false);
    
    ditavalMouseEventHandler = 
        createMouseHighlightReactor(ditavalPopupMenu, editDITAVALButton, removeDITAVALButton, ditavalPanel );
    ditavalPanel.addMouseListener(ditavalMouseEventHandler);
    ditavalLabel.addMouseListener(ditavalMouseEventHandler);
    editDITAVALButton.addMouseListener(ditavalMouseEventHandler);
    removeDITAVALButton.addMouseListener(ditavalMouseEventHandler);
  }
  
  /**
   * Creates a mouse handler that highlights an panel when mouse is over it, or over its inner components.
   * 
   * @param popupMenu The popup menu that will be shown when mouse is over the main component.
   * @param editButton The edit button associated with the panel.
   * @param removeButton The remove button associated with the panel.
   * @param panel The panel
   * @return The mouse handler.
   */
  private static MouseAdapter createMouseHighlightReactor(
      final PopupMenu popupMenu, 
      final ToolbarButton editButton, 
      final ToolbarButton removeButton, 
      final JPanel panel) {
    return new MouseAdapter() {
      // The last hovered component is remembered so a later mouseExited(null) call, from a hidden
      // popup or a UI refresh, knows which button to un-highlight.
      private Object lastHoveredComponent = null;
      
      /**
       * <code>true</code> if the highlight must be removed once the popup menu is hidden.
       */
      private boolean removeHighlight = false;
      
      private PopupMenuListener popupMenuHiddenListener = new PopupMenuListener() {
        @Override
        public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
          
        }
        
        @Override
        public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
          updateHighlightOnMenuHidden();
        }
        
        @Override
        public void popupMenuCanceled(PopupMenuEvent e) {
          updateHighlightOnMenuHidden();
        }
      };
      
      {
        // The popup listener is registered once, when the handler is created, so a single handler
        // instance serves both the panel and all of its children.
        popupMenu.addPopupMenuListener(popupMenuHiddenListener);
      }
      
      private void updateHighlightOnMenuHidden() {
        // If the pointer left while the popup was open, or nothing is hovered any more, the
        // highlight is cleared. This is deferred, because the menu still counts as showing while
        // it is becoming invisible.
        if (lastHoveredComponent == null 
            || removeHighlight) {
          // Remove the highlight after the menu is hidden.
          SwingUtilities.invokeLater(() -> {
            // A null event makes mouseExited fall back to the last hovered component.
            mouseExited(null);
          });
        }
      }
      
      @Override
      public void mouseEntered(MouseEvent e) {
        // Entering any child cancels a removal that is still pending from an earlier exit.
        removeHighlight = false;
        
        lastHoveredComponent = e.getSource();
        
        if (lastHoveredComponent == editButton
            || lastHoveredComponent == removeButton) {
          ToolbarButton b = (ToolbarButton) lastHoveredComponent;
          b.setOpaque(true);
          b.setContentAreaFilled(true);
        }
        
        // Only the remove button is toggled here. The edit button stays visible, and only its
        // filled background changes on hover.
        removeButton.setVisible(true);
        panel.setOpaque(true);
        panel.setBackground(Colors.SELECTION_COLOR_FOR_PAINT);
        panel.repaint();
      }
      
      @Override
      public void mouseExited(MouseEvent e) {
        // A null event comes from programmatic calls, such as the update methods or the popup
        // listener.
        final Object source = e != null ? e.getSource() : lastHoveredComponent;
        if (source == editButton
            || source == removeButton) {
          ToolbarButton b = (ToolbarButton) source;
          b.setContentAreaFilled(false);
          b.setOpaque(false);
        }
        
        // While the context menu is open, the row keeps its highlight so it is clear which item
        // the menu acts on; the removal is postponed until the menu hides.
        if (! popupMenu.isShowing()) {
          lastHoveredComponent = null;
          removeButton.setVisible(false);
          panel.setOpaque(false);
          panel.repaint();  
        } else {
          // Wait for menu to hide to update the repaint.
          removeHighlight = true;
        }
        
      }
     };
  }

  /**
   * Create context map section.
   */
  private void populateDITARootMapSection() {
    rootMapPanel.setOpaque(false);
    
    TasksOperationsHandler handler = tasksOperationsHandler;
    final PopupMenu contextMapPopupMenu = new PopupMenu();
    
    rootMapLabel.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        if (SwingUtilities.isLeftMouseButton(e) 
            && e.getClickCount() == 2 
            && e.getModifiersEx() == 0) {
          URL localTaskContextMap = handler.getLocalTaskHandler().getRootMap();
          if (localTaskContextMap != null) {
            handler.openInEditor(localTaskContextMap);
          }
        }
      }
    });

    openContextMapContextualAction = new AbstractAction(MessagesProvider.getInstance().getMessage("open_in_editor")) {
      @Override
      public void actionPerformed(ActionEvent e) {
        URL localTaskContextMap = handler.getLocalTaskHandler().getRootMap();
        if (localTaskContextMap != null) {
          handler.openInEditor(localTaskContextMap);
        }
      }
      
      @Override
      public boolean isEnabled() {
        return handler.getLocalTaskHandler().getRootMap() != null;
      }
    };
    contextMapPopupMenu.add(openContextMapContextualAction);
    
    AbstractAction chooseContextMap = new AbstractAction(MessagesProvider.getInstance().getMessage("choose_context_map"),
        IconsProvider.getInstance().getIcon("/EditContextMap.png")) {
      @Override
      public void actionPerformed(ActionEvent e) {
        changeContextMap();
      }
    };
    contextMapPopupMenu.add(chooseContextMap);
    
    removeContextMapAction = new AbstractAction(
        MessagesProvider.getInstance().getMessage("remove"), IconsProvider.getInstance().getIcon("/Delete16.png")) {
      @Override
      public void actionPerformed(ActionEvent e) {
        saveTaskTitle(handler);
        handler.getLocalTaskHandler().rootMapChagedByUser(null);
      }
      
      @Override
      public boolean isEnabled() {
        return handler.getLocalTaskHandler().getRootMap() != null;
      }
    };
    
    contextMapPopupMenu.addSeparator();
    contextMapPopupMenu.add(removeContextMapAction);
    
    rootMapLabel.setComponentPopupMenu(contextMapPopupMenu);
    
    GridBagConstraints constr = new GridBagConstraints();
    constr.gridx = 0;
    constr.gridy = 0;
    constr.gridwidth = 1;
    constr.gridheight = 1;
    constr.weightx = 1.0;
    constr.weighty = 0.0;
    constr.insets.right = 4;
    JLabel icon = new JLabel(IconsProvider.getInstance().getIcon("/DitaMapRoot16.png"));
    rootMapPanel.add(icon, constr);
    
    constr.gridx ++;
    constr.fill = GridBagConstraints.HORIZONTAL;
    constr.anchor = GridBagConstraints.WEST;
    constr.insets = new Insets(0,0,0,7);
    rootMapPanel.add(rootMapLabel, constr);
    
    rootMapPanel.setDropTarget(createDropTarget(rootMapLabel));
    
    ToolbarButton editContextMapButton = new ToolbarButton(chooseContextMap, false);
    editContextMapButton.setName(ComponentsNames.EDIT_CONTEXT_MAP_BUTTON.toString());
    constr.gridx ++;
    constr.fill = GridBagConstraints.NONE;
    constr.insets = new Insets(0,7,0,0);
    rootMapPanel.add(editContextMapButton, constr);
    
    // Creates the button to remove the context map.
    ToolbarButton removeContextMapButton = new ToolbarButton(removeContextMapAction, false) {
      boolean show = false;
      @Override
      public void setVisible(boolean visible) {
        show = visible;
      }
      
      @Override
      public void paint(Graphics g) {
        if (show && removeContextMapAction.isEnabled()) {
          super.paint(g);
        }
      }
    };
    
    constr.gridx ++;
    constr.insets.left = 0;
    rootMapPanel.add(removeContextMapButton, constr);
    
    // Initially not visible.
    removeContextMapButton.setVisible(false);
    
    contextMapMouseEventHandler = 
        createMouseHighlightReactor(contextMapPopupMenu, editContextMapButton, removeContextMapButton, rootMapPanel );
    rootMapPanel.addMouseListener(contextMapMouseEventHandler);
    rootMapLabel.addMouseListener(contextMapMouseEventHandler);
    editContextMapButton.addMouseListener(contextMapMouseEventHandler);
    removeContextMapButton.addMouseListener(contextMapMouseEventHandler);
  }
  
  /**
   * Creates the section that contains information about the task review files.
   * 
   * @param mainConstr Constraints for the main panel.
   */
  private void addReviewFilesSection(GridBagConstraints mainConstr) {
    reviewFilesHeader = addSectionHeader("review_files", mainConstr);
    
    // Information about review files that are ignored.
    reviewFilesIgnoredResourcesPanel = new JPanel();
    reviewFilesIgnoredResourcesPanel.setLayout(new GridBagLayout());
    reviewFilesIgnoredResourcesPanel.setBorder(BorderFactory.createCompoundBorder(
        BorderFactory.createLineBorder(Colors.WARNING_BORDER_COLOR, 1),
        BorderFactory.createEmptyBorder(3, 9, 9, 3)
        ));
    reviewFilesIgnoredResourcesPanel.setBackground(Colors.WARNING_BG_COLOR);
    reviewFilesIgnoredResourcesPanel.setOpaque(true);
    
    GridBagConstraints reviewFilesIgnoredConstr = new GridBagConstraints();
    reviewFilesIgnoredConstr.gridx = 0;
    reviewFilesIgnoredConstr.gridy = 0;
    reviewFilesIgnoredConstr.gridwidth = 1;
    reviewFilesIgnoredConstr.gridheight = 1;
    reviewFilesIgnoredConstr.weightx = 1.0;
    reviewFilesIgnoredConstr.weighty = 0.0;
    reviewFilesIgnoredConstr.fill = GridBagConstraints.BOTH;
    reviewFilesIgnoredConstr.anchor = GridBagConstraints.NORTHWEST;
    reviewFilesIgnoredConstr.insets = new Insets(6,0,0,0);

    ExplanationMessageWithLinkWord reviewFilesIgnoredResourcesMessage = new ExplanationMessageWithLinkWord(
        MessagesProvider.getInstance().getMessage("manage_ignored_resources"), Colors.WARNING_FG_COLOR, false, true) {
          @Override
          protected void clicked(String linkText) {
            ManageIgnoredResourcesDialog dialog = new ManageIgnoredResourcesDialog();
            
            // A copy is made so that entries being restored can be removed without changing the
            // handler's own list. The dialog still receives the original list.
            List<TopicReferenceInfo> localTaskIgnoredResources = new ArrayList<>(tasksOperationsHandler.getLocalTaskHandler().getLocalTaskIgnoredResources());
            List<TopicReferenceInfo> toBeAdded = dialog.showDialog(tasksOperationsHandler.getLocalTaskHandler().getLocalTaskIgnoredResources());
            
            if (toBeAdded != null && !toBeAdded.isEmpty()) {
              List<URL> urlsToBeAdded = new ArrayList<>();
              for (TopicReferenceInfo topicReferenceInfo : toBeAdded) {
                // Files that move back to the review list are dropped from the ignored list; the
                // remaining entries are handed back as the new ignored set.
                localTaskIgnoredResources.remove(topicReferenceInfo);
                urlsToBeAdded.add(topicReferenceInfo.getReferenceURL());
              }
              tasksOperationsHandler.getLocalTaskHandler().addReviewFiles(urlsToBeAdded, localTaskIgnoredResources, true);
            }
          }
        };
    reviewFilesIgnoredResourcesMessage.setOpaque(false);
    reviewFilesIgnoredResourcesPanel.add(reviewFilesIgnoredResourcesMessage, reviewFilesIgnoredConstr);
    
    // Close button.
    reviewFilesIgnoredConstr.gridx ++;
    reviewFilesIgnoredConstr.weightx = 0.0;
    reviewFilesIgnoredConstr.fill = GridBagConstraints.NONE;
    reviewFilesIgnoredConstr.anchor = GridBagConstraints.NORTHEAST;
    reviewFilesIgnoredConstr.insets = new Insets(0,7,0,0);
    
    JButton closeBtn = new JButton(IconsProvider.getInstance().getIcon("/Close16.png"));
    closeBtn.addActionListener(e -> {
      // Closing the warning discards every ignored resource, not only this notice.
      tasksOperationsHandler.getLocalTaskHandler().removeAllLocalTaskIgnoredResources();
    });
    closeBtn.setBorderPainted(false);
    closeBtn.setContentAreaFilled(false);
    closeBtn.setFocusPainted(false);
    closeBtn.setOpaque(false);
    closeBtn.setBorder(BorderFactory.createEmptyBorder());
    closeBtn.setToolTipText(MessagesProvider.getInstance().getMessage("close"));
    reviewFilesIgnoredResourcesPanel.add(closeBtn, reviewFilesIgnoredConstr);
    
    
    mainConstr.gridy ++;
    mainConstr.fill = GridBagConstraints.HORIZONTAL;
    mainConstr.anchor = GridBagConstraints.WEST;
    mainConstr.insets = new Insets(7,SECTION_INDENT,0,0);
    add(reviewFilesIgnoredResourcesPanel, mainConstr);


    reviewFilesTable = new ToUploadFilesTable(true, tasksOperationsHandler) {


      @Override
      public void removeAllFiles() {
        tasksOperationsHandler.getLocalTaskHandler().removeAllLocalTaskReviewFiles();
      }


      @Override
      public void removeFiles(List<URL> toRemove) {
        // The title is saved before the files are removed, for the same reason as the other
        // removal actions.
        saveTaskTitle(tasksOperationsHandler);
        tasksOperationsHandler.getLocalTaskHandler().removeReviewFiles(toRemove);
      }
    };
    reviewFilesTable.getModel().addTableModelListener(e -> {
      // The error for missing review files is currently shown. 
      if (emptyReviewFilesMessageLabel.isVisible()) {
        updateReviewFilesErrorDisplay(reviewFilesTable.getModel().getRowCount() == 0);
      }
    });
    
    mainConstr.gridy ++;
    mainConstr.weighty = 1.0;
    mainConstr.fill = GridBagConstraints.BOTH;
    mainConstr.insets = new Insets(7,SECTION_INDENT,0,0);
    add(reviewFilesTable.getScrollPane(), mainConstr);
    
    reviewFilesMessageArea = new ExplanationMessageWithLinkWord(
        MessagesProvider.getInstance().getMessage("review_files_explanation"), Colors.TASK_INFO_MESSAGES_FG, true, true) {
      @Override
      protected void clicked(String linkText) {
        LocalTaskRendererPanel.chooseMoreReviewFiles(tasksOperationsHandler.getLocalTaskHandler());
      }
    };
    reviewFilesMessageArea.setOpaque(false);
    reviewFilesMessageArea.setDropTarget(createDropTarget(reviewFilesMessageArea));
    mainConstr.gridy ++;
    mainConstr.weighty = 0.0;
    mainConstr.fill = GridBagConstraints.HORIZONTAL;
    add(reviewFilesMessageArea, mainConstr);
    
    // No review files error message
    emptyReviewFilesMessageLabel = new JLabel(MessagesProvider.getInstance().getMessage("cannot_upload_task_no_review_file"));
    emptyReviewFilesMessageLabel.setForeground(Colors.ERROR_COLOR);
    mainConstr.gridy ++;
    mainConstr.weighty = 0.0;
    mainConstr.fill = GridBagConstraints.HORIZONTAL;
    mainConstr.insets = new Insets(7,SECTION_INDENT,0,0);
    add(emptyReviewFilesMessageLabel, mainConstr);
    updateReviewFilesErrorDisplay(false);
  }

  /**
   * Creates the section that contains information about the task summary area.
   * 
   * @param mainConstr Constraints for the main panel.
   */
  private void addTitleSection(GridBagConstraints mainConstr) {
    addSectionHeader("title", mainConstr);
    
    titleTextArea.setName(ComponentsNames.SUMMARY_AREA.toString());
    titleTextArea.setLineWrap(true);
    titleTextArea.setWrapStyleWord(true);
    
    InputMap input = titleTextArea.getInputMap();
    // Ctrl+Enter takes over the original Enter binding, a newline, because Enter itself is later
    // rebound to Next or Upload in updateIncludeReferencesUI.
    input.put(ctrlEnter, input.get(enter));
    
    installUndoSupport(titleTextArea);
    
    titleTextArea.getDocument().addDocumentListener(new DocumentListener() {
      
      @Override
      public void removeUpdate(DocumentEvent e) {}
      
      @Override
      public void insertUpdate(DocumentEvent e) {
        // Typing only clears an error that is currently shown. The check against the border keeps
        // a normal edit from resetting the border on every keystroke.
        if (titleTextArea.getBorder() == textAreaErrorBorder) {
          updateTitleTextAreaDisplay(false);
        }
      }
      
      @Override
      public void changedUpdate(DocumentEvent e) {
        if (titleTextArea.getBorder() == textAreaErrorBorder) {
          updateTitleTextAreaDisplay(false);
        }
      }

    });
    titleTextArea.setBorder(titleBorder);
    titleTextArea.addFocusListener(new FocusAdapter() {
      @Override
      public void focusLost(FocusEvent e) {
        // The title is stored whenever focus leaves the area, so switching to other controls does
        // not lose an edit.
        saveTaskTitle(tasksOperationsHandler);
      }
    });
    
    JPopupMenu popupMenu = new JPopupMenu();
    popupMenu.add(new AbstractAction(MessagesProvider.getInstance().getMessage("cut")) {
        @Override
        public void actionPerformed(ActionEvent e) {
          titleTextArea.cut();
        }
    });
    popupMenu.add(new AbstractAction(MessagesProvider.getInstance().getMessage("copy")) {
        @Override
        public void actionPerformed(ActionEvent e) {
          titleTextArea.copy();
        }
    });
    popupMenu.add(new AbstractAction(MessagesProvider.getInstance().getMessage("paste")) {
        @Override
        public void actionPerformed(ActionEvent e) {
          titleTextArea.paste();
        }
    });
    titleTextArea.setComponentPopupMenu(popupMenu);
    
    mainConstr.gridy ++;
    mainConstr.anchor = GridBagConstraints.WEST;
    mainConstr.fill = GridBagConstraints.HORIZONTAL;
    mainConstr.insets = new Insets(5,SECTION_INDENT,0,0);
    add(titleTextArea, mainConstr);
    
    emptyTitleMessageLabel = new JLabel(MessagesProvider.getInstance().getMessage("enter_task_summary_message"));
    emptyTitleMessageLabel.setForeground(Colors.ERROR_COLOR);
    mainConstr.gridy ++;
    mainConstr.fill = GridBagConstraints.NONE;
    mainConstr.insets = new Insets(7,SECTION_INDENT,0,0);
    add(emptyTitleMessageLabel, mainConstr);
    // The error label starts hidden and is only shown after a failed validation.
    updateTitleTextAreaDisplay(false);
  }
  
  /**
   * Updates the display of the title text area. 
   * Displays and error or the normal border and hides the error messages.
   * 
   * @param showError <code>true</code> to show the text area border as error and the error label, 
   *                  <code>false</code> to show the text area border normal and to hide the error
   *                  label.
   */
  private void updateTitleTextAreaDisplay(boolean showError) {
    if (showError) {
      titleTextArea.setBorder(textAreaErrorBorder);
    } else {
      titleTextArea.setBorder(titleBorder);
    }
    emptyTitleMessageLabel.setVisible(showError);
  }
  
  /**
   * Updates the display of the review files list area. 
   * Displays and error or normal and hides the error messages.
   * 
   * @param showError <code>true</code> to show the error label in the text area, 
   *                  <code>false</code> to hide the error
   *                  label.
   */
  private void updateReviewFilesErrorDisplay(boolean showError) {
    emptyReviewFilesMessageLabel.setVisible(showError);
  }
  
  /**
   * Installs the Undo action for the task summary field.
   * @param textArea The text area that receives undo and redo support.
   */
  private void installUndoSupport(JTextArea textArea) {
    UndoManager undo = new UndoManager();
    Document doc = textArea.getDocument();
    
    // Listen for undo and redo events
    doc.addUndoableEditListener(new UndoableEditListener() {
        // Every document edit is recorded, including the text replaced by update(), so undo can go
        // back to a previously loaded task's title.
        public void undoableEditHappened(UndoableEditEvent evt) {
            undo.addEdit(evt.getEdit());
        }
    });
    
    // Create an undo action and add it to the text component
    textArea.getActionMap().put("Undo", new AbstractAction("Undo") {
        public void actionPerformed(ActionEvent evt) {
            try {
                if (undo.canUndo()) {
                    undo.undo();
                }
            } catch (CannotUndoException e) {
              log.error(e.getMessage(), e);
            }
        }
    });
    
    // The menu shortcut key is Cmd on macOS and Ctrl elsewhere. The same modifier is used for both
    // undo and redo.
    int modifier = PlatformDetector.isMacOS() ? InputEvent.META_DOWN_MASK : InputEvent.CTRL_DOWN_MASK;
    KeyStroke undoKS = KeyStroke.getKeyStroke(KeyEvent.VK_Z, modifier, false);
    textArea.getInputMap().put(undoKS, "Undo");
    
    // Create a redo action and add it to the text component
    textArea.getActionMap().put("Redo", new AbstractAction("Redo") {
        public void actionPerformed(ActionEvent evt) {
            try {
                if (undo.canRedo()) {
                    undo.redo();
                }
            } catch (CannotRedoException e) {
              log.error(e.getMessage(), e);
            }
        }
    });
    
    KeyStroke redoKS = KeyStroke.getKeyStroke(KeyEvent.VK_Y, modifier, false);
    textArea.getInputMap().put(redoKS, "Redo");
  }
  
  /**
   * Creates a drop target for a component.
   * 
   * @param comp The component to which to add a drop target.
   * 
   * @return The created drop target.
   */
  private DropTarget createDropTarget(Component comp) {
    return new DropTarget(comp, DnDConstants.ACTION_COPY_OR_MOVE, new LocalTaskDropTargetListener() {
      @Override
      public void setPaintDropRectangle(boolean paint, DropTargetDragEvent evt) {
        // A null event means the drag left or ended, so no location is tested and both flags end
        // up cleared, which removes the drop highlight on the next repaint.
        Point mouseLocation = evt == null ? null : evt.getLocation();
        // Both flags are reset on every drag event, so at most one of them is true at a time and
        // paint() draws a single rectangle.
        dropOverReviewFiles = false;
        dropOverDITAContext = false;
        // While the DITA context section is hidden, the flags stay cleared and nothing repaints,
        // so no drop over the panel is ever treated as a context drop.
        if (ditaContextHeader.isVisible()) {
          if (paint) {
            if (mouseLocation != null) {
              // The header position is converted into the coordinate space of the component that
              // owns this drop target, because the event location is relative to that component
              // and not to this panel.
              Point ditaContextHeaderLocation = ditaContextHeader.getLocationOnScreen();
              SwingUtilities.convertPointFromScreen(ditaContextHeaderLocation, comp);
              int x = (int) ditaContextHeaderLocation.getX();
              int y = (int) ditaContextHeaderLocation.getY();
              
              int w = ditaContextHeader.getWidth();
              // The hit area runs from the header down over the context map row, the DITAVAL row
              // and the explanation text, plus 22 pixels for the three 7 px gaps between them and
              // one of slack. For example, a 20 px header, a 24 px map row, a 24 px DITAVAL row and
              // a 40 px message give h = 130.
              int h = ditaContextHeader.getHeight() + rootMapPanel.getHeight() + ditavalPanel.getHeight() + ditaContextMessageArea.getHeight() + 22;
              Rectangle ditaContextRectangle = new Rectangle(x, y, w, h);
              
              // The pointer being inside the area is not enough on its own; the dragged content
              // must also qualify as a DITA context drop, otherwise the drop falls back to the
              // review files.
              if (ditaContextRectangle.contains(mouseLocation) && isDITAContextDropEvent(evt)) {
                dropOverDITAContext = true;
              }
              
            }
            // Any drag that is not over the DITA context section is treated as a drop onto the
            // review files, wherever the pointer is.
            if (! dropOverDITAContext) {
              dropOverReviewFiles = true;
            }   
          }
          
          repaint();
        }
      }
      
      @Override
      public void drop(DropTargetDropEvent evt) {
        // The base drop handling runs first and is expected to call addReviewInfo() while the
        // flags from the last drag event are still set.
        super.drop(evt);
        
        // The table ignores mouse moves after the drop, presumably so the pointer left over it
        // does not change the hover state straight away.
        reviewFilesTable.setIgnoreMouseMove(true);

       requestFocusInTitleIfEmpty();
      }
      
      @Override
      public void addReviewInfo(List<URL> droppedFiles, List<TopicReferenceInfo> ignoredReferences) {
        // A drop on the context section accepts exactly one file. Several files are ignored, and a
        // single file that is neither a .ditamap nor a .ditaval is ignored as well.
        if (dropOverDITAContext) {
          // A lone DITAVAL file may arrive only in the ignored list and not as a dropped file, so
          // it is recovered from there and treated as if it had been dropped.
          if (droppedFiles == null || droppedFiles.size() == 0) {
            Optional<URL> ditaval = getDitavalFromIgnored(ignoredReferences);
            if (ditaval.isPresent()) {
              // Considers the file as dropped.
              droppedFiles = Arrays.asList(ditaval.get());
            }
          }
          
          if (droppedFiles != null 
              && droppedFiles.size() == 1) {
            URL droppedFile = droppedFiles.get(0);
            
            String extension = URLUtil.getExtension(droppedFile.getFile());
            if ("ditamap".equals(extension)) {
              tasksOperationsHandler.getLocalTaskHandler().rootMapChagedByUser(droppedFile);
            } else if ("ditaval".equals(extension)) {
              tasksOperationsHandler.getLocalTaskHandler().setDitaval(droppedFile);
            }  
          }
        } else {
          // Review file drops forward both lists unchanged, including null or empty ones; the last
          // argument passed here is false, while the ignored-resources dialog passes true.
          tasksOperationsHandler.getLocalTaskHandler().addReviewFiles(droppedFiles, ignoredReferences, false);
        }
      }
      
      /**
       * @param ignoredReferences List of ignored files.
       * @return A ditaval URL from ignored list, if there is one.
       */
      private Optional<URL> getDitavalFromIgnored(List<TopicReferenceInfo> ignoredReferences) {
        // Only a single ignored entry whose non-DITA format is "ditaval" counts. Two or more
        // ignored entries give an empty result even when one of them is a DITAVAL file.
        if (ignoredReferences != null && ignoredReferences.size() == 1) {
          TopicReferenceInfo topicReferenceInfo = ignoredReferences.get(0);
          String nonDITAFormat = topicReferenceInfo.getNonDITAFormat();
          if ("ditaval".equals(nonDITAFormat)) {
            return Optional.of(topicReferenceInfo.getReferenceURL());
          }
        }
        
        return Optional.empty();
      }
      
      @Override
      public boolean isDropOverDITAContext() {
        return dropOverDITAContext;
      }
    }, true, null);
  }

  /**
   * Updates the local task panel 
   *
   * @param task The local task to present.
   */
  @Override
  public void update(Task task) {
    try {
      super.update(task);
  
      DefaultCaret caret = (DefaultCaret) titleTextArea.getCaret();
      // Caret updates are switched off while the text is replaced, so setText does not move the
      // caret or scroll the view. The finally block always restores ALWAYS_UPDATE, even if the
      // cast to LocalTask fails.
      caret.setUpdatePolicy(DefaultCaret.NEVER_UPDATE);
      
      LocalTask localTask = (LocalTask) task;
      String summary = localTask.getTitle();
      titleTextArea.setText(summary);
          
      reviewFilesTable.clear();
      // Focus is moved to the table, presumably so the title area loses focus and isUpdating()
      // reports false during the refresh.
      reviewFilesTable.requestFocus();
      
      Set<URL> reviewFiles = localTask.getReviewFiles();
      int reviewFilesCount = reviewFiles.size();
      if (reviewFilesCount > 0) {
        for (URL url : reviewFiles) {
          ((DefaultTableModel)reviewFilesTable.getModel()).addRow(new Object[] {url, null});
        }
      }
      reviewFilesTable.updateFilesScrollAreaSize();
      
      // Showing information about ignored resources.
      Set<TopicReferenceInfo> ignoredReferences = localTask.getIgnoredReferences();
      reviewFilesIgnoredResourcesPanel.setVisible(ignoredReferences != null && !ignoredReferences.isEmpty());
      
      updateDITAContextUI(localTask);
      
      updateIncludeReferencesUI(localTask);
    } finally {
      DefaultCaret caret = (DefaultCaret) titleTextArea.getCaret();
      caret.setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);
    }
    
    revalidate();
    repaint();
  }

  /**
   * Updates the 'Include references' UI component.
   * 
   * @param localTask The opened local task.
   */
  private void updateIncludeReferencesUI(LocalTask localTask) {
    // Include references is offered only when no usable context map exists. With a map, references
    // come from the map, so the option is turned off and Next is hidden.
    boolean shouldShowIncludeRefsCheckbox = !localTask.hasDitaContext() || localTask.getRootMap() == null;
    
    includeReferencesPanel.setVisible(shouldShowIncludeRefsCheckbox);
    // This runs after updateDITAContextUI and overrides the visibility that method set for the
    // message area.
    ditaContextMessageArea.setVisible(!shouldShowIncludeRefsCheckbox);
    nextButton.setVisible(shouldShowIncludeRefsCheckbox);
    
    // Allow the user to end the process by pressing enter in the summary area.
    if (shouldShowIncludeRefsCheckbox) {
      localTask.setIncludeReferences(includeReferencesOption.isSelected());
      // Enter in the summary triggers Next when the preview step is available and Upload
      // otherwise. It is rebound on every update because this can change from task to task.
      titleTextArea.getInputMap().put(enter, TASK_NEXT);
    } else {
      // The task is forced not to include references when a context map exists, whatever the
      // checkbox shows.
      localTask.setIncludeReferences(false);
      titleTextArea.getInputMap().put(enter, TASK_UPLOAD);
    }
  }

  /**
   * Updates the UI for the DITA context section.
   * 
   * @param localTask The opened local task.
   */
  private void updateDITAContextUI(LocalTask localTask) {
    updateContextMapUI(localTask.getRootMap());
    updateDitavalUI(localTask.getDitaval());
    
    boolean hasDitaContext = localTask.hasDitaContext();
    ditaContextHeader.setVisible(hasDitaContext);
    rootMapPanel.setVisible(hasDitaContext);
    ditavalPanel.setVisible(hasDitaContext);
    ditaContextMessageArea.setVisible(hasDitaContext);
  }

  /**
   * Updates the context map panel.
   * 
   * @param contextMap Url of the context map. If not available, use <code>null</code>.
   */
  private void updateContextMapUI(URL contextMap) {
    removeContextMapAction.setEnabled(contextMap != null);
    openContextMapContextualAction.setEnabled(contextMap != null);
    
    // Update context map display.
    if (contextMap == null) {
      rootMapLabel.setToolTipText(null);
      rootMapLabel.setText(MessagesProvider.getInstance().getMessage("no_context_map"));
      rootMapLabel.setFont(rootMapLabel.getFont().deriveFont(Font.ITALIC));
      rootMapLabel.setForeground(Colors.DISABLED_FOREGROUND);
    } else {
      rootMapLabel.setToolTipText(URLUtil.getDescription(contextMap));
      rootMapLabel.setText(URLUtil.uncorrect(URLUtil.extractFileName(contextMap)));
      rootMapLabel.setFont(rootMapLabel.getFont().deriveFont(Font.PLAIN));
      rootMapLabel.setForeground(Colors.LABELS_FG_COLOR);
    }
    
    // Hovering is reset after the labels change, so a remove button does not stay shown for a map
    // that has just been removed.
    contextMapMouseEventHandler.mouseExited(null);
  }
  
  /**
   * Updates the DITAVAL panel.
   * 
   * @param ditavalURL Url of the ditaval file. If not available, use <code>null</code>.
   */
  private void updateDitavalUI(URL ditavalURL) {
    removeDITAVALAction.setEnabled(ditavalURL != null);
    openDITAVALContextualAction.setEnabled(ditavalURL != null);
    
    // Update DITAVAL display.
    if (ditavalURL == null) {
      ditavalLabel.setToolTipText(null);
      ditavalLabel.setText(MessagesProvider.getInstance().getMessage("no_ditaval"));
      ditavalLabel.setFont(ditavalLabel.getFont().deriveFont(Font.ITALIC));
      ditavalLabel.setForeground(Colors.DISABLED_FOREGROUND);
    } else {
      ditavalLabel.setToolTipText(URLUtil.getDescription(ditavalURL));
      ditavalLabel.setText(URLUtil.uncorrect(URLUtil.extractFileName(ditavalURL)));
      ditavalLabel.setFont(ditavalLabel.getFont().deriveFont(Font.PLAIN));
      ditavalLabel.setForeground(Colors.LABELS_FG_COLOR);
    }
    
    ditavalMouseEventHandler.mouseExited(null);
  }

  /**
   * Focus the summary area in case there is no summary available.
   */
  public void requestFocusInTitleIfEmpty() {
    AWTUtil.invokeLater(() -> {
      String title = titleTextArea.getText();
      // A whitespace-only title still counts as present here and does not take focus.
      if(title == null || title.isEmpty()) {
        titleTextArea.requestFocus();
      }
    });
  }

  /**
   * Selects the given review files in the table and scrolls to the selection.
   * 
   * @param reviewFiles The review files to select.
   */
  public void selectReviewFiles(List<URL> reviewFiles) {
    reviewFilesTable.getSelectionModel().setValueIsAdjusting(true);
    try {
      for (URL url : reviewFiles) {
        int row = getRow(url);
        if(row >= 0) {
          reviewFilesTable.getSelectionModel().addSelectionInterval(row, row);
        }
      }
      
      // The view scrolls to the lead selected row. If no URL matched, the row is -1 and the cell
      // rectangle is empty.
      reviewFilesTable.scrollRectToVisible(new Rectangle(reviewFilesTable.getCellRect(reviewFilesTable.getSelectedRow(), 0, true)));
    } finally {
      reviewFilesTable.getSelectionModel().setValueIsAdjusting(false);
    }  
  }

  /**
   * @param url A review file URL.
   * @return The table row of the review file, or -1 if it is not present.
   */
  private int getRow(URL url) {
    int row = -1;
    if (url != null) {
      for (int i = 0; i < reviewFilesTable.getRowCount(); i++) {
        if (url.equals(reviewFilesTable.getModel().getValueAt(i, 0))) {
          row = i;
          break;
        }
      }
    }

    return row;
  }  
  
  /**
   * Saves the summary as the local task title, on a single line.
   * 
   * @param handler The tasks operations handler.
   */
  public void saveTaskTitle(TasksOperationsHandler handler) {
    String summary = titleTextArea.getText();
    if (summary == null) {
      summary = "";
    } else {
      summary = summary.trim();
      // Line breaks become spaces and carriage returns are dropped, so a CRLF turns into one
      // space. For example, "a\r\nb" becomes "a b".
      summary = summary.replaceAll("\\n", " ");
      summary = summary.replaceAll("\\r", "");
    }
    handler.getLocalTaskHandler().setTitle(summary);
  }
  
  @Override
  public void setSelected(boolean isSelected) {
  }
  
  @Override
  public void paint(Graphics g) {
    super.paint(g);
    
    // The highlight is drawn over the already painted children, as a dashed outline with a fill at
    // alpha 50 out of 255 so the content stays readable.
    if (dropOverDITAContext || dropOverReviewFiles) {
      Graphics2D gg = (Graphics2D) g;
      gg.setColor(Colors.TASK_BORDER);
      gg.setStroke(new BasicStroke(1, 
          BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0, new float[]{3}, 0));
      
      int x, y, w, h;
      if (dropOverReviewFiles) {
        x = reviewFilesHeader.getX();
        y = reviewFilesHeader.getY();
        w = reviewFilesHeader.getWidth();
        // The height covers everything from the section header to the bottom of its explanation
        // message, plus 7 px. For example, a header at y=100 and a message ending at y=340 give h
        // = 247.
        h = reviewFilesMessageArea.getY() + reviewFilesMessageArea.getHeight() - y + 7;
      } else {
        x = ditaContextHeader.getX();
        y = ditaContextHeader.getY();
        w = ditaContextHeader.getWidth();
        // This uses the same rule as the review files branch: from the header down to the bottom
        // of the DITA context message, plus 7 px.
        h = ditaContextMessageArea.getY() + ditaContextMessageArea.getHeight() - y + 7;
      }
      
      gg.drawRect(x, y, w, h);
      gg.setColor(new Color(Colors.TASK_BORDER.getRed(), Colors.TASK_BORDER.getGreen(), Colors.TASK_BORDER.getBlue(), 50));
      gg.fillRect(x, y, w, h);
    }
  }
  
  private void changeContextMap() {
    File currentChooserDit = null;
    URL contextMap = tasksOperationsHandler.getLocalTaskHandler().getRootMap();
    if (contextMap != null) {
      File f = URLUtil.getCanonicalFileFromFileUrl(contextMap);
      if (f != null) {
        currentChooserDit = f.getParentFile();
      }
    }
    
    File selectedFile = 
        UserInteractionHelper.chooseFile("ditamap", "Ditamap", currentChooserDit, 
            MessagesProvider.getInstance().getMessage("choose_context_map"));
    try {
      if (selectedFile != null) {
        // The URL is corrected twice for the map but only once for the DITAVAL.
        tasksOperationsHandler.getLocalTaskHandler().rootMapChagedByUser(
            URLUtil.correct(URLUtil.correct(selectedFile)));
      }
    } catch (MalformedURLException e1) {
      log.error(e1.getMessage(), e1);
    }
  }
  
  private void changeDITAVAL() {
    File currentChooserDit = null;
    URL ditaval = tasksOperationsHandler.getLocalTaskHandler().getDitaval();
    
    if (ditaval != null) {
      File f = URLUtil.getCanonicalFileFromFileUrl(ditaval);
      if (f != null) {
        currentChooserDit = f.getParentFile();
      }
    }
    
    File selectedFile = 
        UserInteractionHelper.chooseFile("ditaval", "Ditaval", currentChooserDit, 
            MessagesProvider.getInstance().getMessage("choose_ditaval"));
    try {
      if (selectedFile != null) {
        tasksOperationsHandler.getLocalTaskHandler().setDitaval(
            URLUtil.correct(selectedFile));
      }
    } catch (MalformedURLException e1) {
      log.error(e1.getMessage(), e1);
    }
  }


  /**
   * @return Is the summary area updating?
   */
  public boolean isUpdating() {
    // The area counts as updating while it has focus, so callers can avoid replacing text the user
    // is editing.
    return titleTextArea.hasFocus();
  }
}
