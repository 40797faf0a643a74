/*
 * Builds and drives the editing form for a local task that is not yet uploaded: a table of review
 * files, a context map row, a summary text area, and Upload and Cancel buttons. update(Task)
 * copies a LocalTask into the widgets, and every user action (remove, drop, choose map, edit
 * summary, upload) is passed to the TasksOperationsHandler given to the constructor. Each
 * section's collapsed state is not stored; it is read from the visibility of its main component,
 * and setCollapsedState changes it only by clicking the section's toggle button. A drop target
 * listener sets two flags, dropOverContextMap and dropOverReviewFiles. paint reads them to draw a
 * dashed overlay, and addReviewInfo reads them to decide where dropped files go. The flag
 * ignoreMouseMove, set on drop, makes the hover-selection handler skip one mouse move.
 */
package com.valtevik.tasks.view.task.renderer.local;

import com.valtevik.tasks.view.TasksOperationsHandler;
import com.valtevik.tasks.ui.AWTUtil;
import com.valtevik.tasks.ui.ComponentsNames;
import com.valtevik.tasks.ui.IconsProvider;
import com.valtevik.tasks.ui.MessagesProvider;
import com.valtevik.tasks.ui.MultilineLabel;
import com.valtevik.tasks.ui.ThinScrollBarUI;
import com.valtevik.tasks.ui.UserInteractionHelper;
import com.valtevik.tasks.ui.constants.Colors;
import com.valtevik.tasks.ui.swing.layout.SwingUtil;
import com.valtevik.tasks.view.task.LocalTask;
import com.valtevik.tasks.view.task.Task;
import com.valtevik.tasks.view.task.renderer.local.filestable.FilesTableDataModel;
import com.valtevik.tasks.view.task.renderer.resources.TopicReferenceInfo;

import java.awt.AWTEvent;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.AbstractCellEditor;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.text.DefaultCaret;
import javax.swing.text.Document;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;

import org.apache.log4j.Logger;

import ro.sync.basic.util.PlatformDetector;
import ro.sync.basic.util.URLUtil;
import ro.sync.document.TextUtil;
import ro.sync.exml.workspace.api.standalone.ui.PopupMenu;
import ro.sync.exml.workspace.api.standalone.ui.ToolbarButton;

/**
 * Panel for a local task. It keeps no task state of its own beyond what the widgets show, and
 * every change is sent to tasksOperationsHandler.getLocalTaskHandler().
 */
class ToUploadPanel extends LocalTaskRendererPanel {
  private static final Logger logger = Logger.getLogger(ToUploadPanel.class.getName());
  
  /**
   * Static and not final. The constructor overwrites it with the width of the review files toggle
   * button before any section inset uses it, so section content lines up with the header titles.
   * Because it is static, every instance shares the last value written.
   */
  private static int SECTION_INDENT = 16;
  private final JTextArea summaryTextArea = new JTextArea();
  private ReviewResourcesTable reviewFilesTable;
  
  private final MultilineLabel contextMapLabel = new MultilineLabel();
  private final JLabel contextMapIcon = new JLabel();
  private TasksOperationsHandler tasksOperationsHandler;
  /** Context map panel */
  private final JPanel contextMapPanel = new JPanel(new GridBagLayout()) {
    @Override
    protected void paintComponent(Graphics g) {
      if (isOpaque() && getBackground().getAlpha() != 0) {
        g.setColor(getParent().getBackground());
        g.fillRect(0, 0, getWidth(), getHeight());
      }
      super.paintComponent(g);
    }
  };
  /**
   * The three section toggles. Their actions flip visibility and their icon and tooltip.
   * setCollapsedState, requestFocusInTitleIfEmpty and the section titles click them
   * programmatically.
   */
  private ToolbarButton expandCollapseTaskDetailsButton;
  private ToolbarButton expandCollapseReviewFilesButton;
  private ToolbarButton expandCollapseContextMapButton;
  
  /**
   * We ignore the next mouse move if it happens that something occurred which made the mouse pointer to change its position
   * (e.g. dropping a file in Review Files will scroll to the selected row, and after that a mouse move event is generated). 
   */
  private boolean ignoreMouseMove;
  private JPanel reviewFilesHeader;
  private ExplanationMessageWithLinkWord reviewFilesMessageArea;
  private JScrollPane reviewFilesScrollPane;
  
  /** Border size for the outer border of the scroll bar*/
  private static final int SCROLL_BAR_BORDER = 1;

  /**
  * Border used to sort of hide the scroll bar.
  */
  private static final Border REVIEW_FILES_EMPTY_BORDER = BorderFactory.createEmptyBorder(SCROLL_BAR_BORDER, SCROLL_BAR_BORDER, SCROLL_BAR_BORDER,  SCROLL_BAR_BORDER);
  
  /**
   * Shown only while the vertical scroll bar is visible. Both this border and
   * REVIEW_FILES_EMPTY_BORDER are 1 px on each side, so swapping them never changes the scroll
   * pane's size.
   */
  private static final CompoundBorder REVIEW_FILES_FOCUS_BORDER =
      BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Colors.TASK_BORDER, SCROLL_BAR_BORDER),
          BorderFactory.createEmptyBorder(0, 0, 0, 0));

  /**
   * The document listener compares the text area's current border to textAreaErrorBorder by
   * identity, so these two instances must be the only ones ever set on the summary area.
   */
  private final Border textAreaDefaultBorder;

  private final Border textAreaErrorBorder;
  private AbstractAction removeContextMapAction;
  private AbstractAction openContextMapContextualAction;

  /**
   * Set by setPaintDropRectangle during a drag and read by paint and addReviewInfo. The code never
   * sets both to true at once, and both are reset on every call.
   */
  protected boolean dropOverContextMap;
  private boolean dropOverReviewFiles;
  private JPanel contextMapHeader;
  private ExplanationMessageWithLinkWord contextMapMessageArea;
  private JLabel emptySummaryMessageLabel;
  private JLabel emptyReviewFilesMessageLabel;
  private JPanel reviewFilesIgnoredResourcesPanel;
  /**
   * Must be assigned before RemoveReviewFileEditorAndRenderer is created, because that class's
   * button wraps the action when its fields are initialised. The constructor keeps this order.
   */
  public AbstractAction removeReviewFilesAction;
  private AbstractAction chooseContextMap;
  
  /**
   * One instance serves as both renderer and editor for the delete column. Selected rows show a
   * panel holding a remove button, and other rows show an empty label. The editor exists only so
   * the button can receive clicks; it carries no value.
   */
  private class RemoveReviewFileEditorAndRenderer extends AbstractCellEditor implements TableCellEditor, TableCellRenderer {

    private final JLabel noDeleteReviewFileLabel = new JLabel();
    /**
     * Wraps removeReviewFilesAction, so clicking it removes every selected row, not just the row
     * this cell belongs to.
     */
    private final ToolbarButton editor = new ToolbarButton(removeReviewFilesAction, false);
    private final JPanel editorPanel;
    
    private RemoveReviewFileEditorAndRenderer() {

      editor.setRequestFocusEnabled(false);
      // Entering the button gives it a filled (pressed-looking) background. Leaving it cancels
      // editing, so the cell goes back to the plain renderer look.
      editor.addMouseListener(new MouseAdapter() {
        @Override
        public void mouseEntered(MouseEvent e) {
          prepareEditorForEditing();
        }
        @Override
        public void mouseExited(MouseEvent e) {
          if (reviewFilesTable.isEditing()) {
            TableCellEditor cellEditor = reviewFilesTable.getCellEditor();
            if (cellEditor != null) {
              cellEditor.cancelCellEditing();
            }
          }
        }
      });

      // The fill with the table background under a possibly translucent selection color follows
      // the same reasoning as the context map panel: the blend happens over a known color.
      editorPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0)){
        { 
          add(editor);
        }
        
        @Override
        protected void paintComponent(Graphics g) {
          if (this.isOpaque() && this.getBackground().getAlpha() != 0) {
            g.setColor(reviewFilesTable.getBackground());
            g.fillRect(0, 0, getWidth(), getHeight());
          }
          super.paintComponent(g);
        }
      };
    }

    /**
     * Rendering look: the button has no filled area and sits on the selection background.
     */
    private void prepareEditorForRendering() {
      editor.setContentAreaFilled(false);
      editorPanel.setOpaque(true);
      editorPanel.setBackground(reviewFilesTable.getSelectionBackground());
    }
    
    /**
     * Hover look: the same as the rendering look, except that the button's content area is filled.
     */
    private void prepareEditorForEditing() {
      editor.setContentAreaFilled(true);
      editorPanel.setOpaque(true);
      editorPanel.setBackground(reviewFilesTable.getSelectionBackground());
    }
    
    /**
     * Only selected rows get the button panel. Since hover selects the row under the mouse
     * (mouseMoved), the delete button follows the pointer.
     */
    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
        int row, int column) {
      Component renderer = null;

      //Just the row associated with selected contents files need a delete button
      if (isSelected) {
        prepareEditorForRendering();
        renderer = editorPanel;
      } else {
        noDeleteReviewFileLabel.setOpaque(true);
        noDeleteReviewFileLabel.setBackground(table.getBackground());

        renderer = noDeleteReviewFileLabel;
      }

      return renderer;
    }

    /**
     * Editing starts with the rendering look. The filled look appears only once mouseEntered fires
     * on the button itself.
     */
    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row,
        int column) {
      prepareEditorForRendering();
      return editorPanel;
    }

    /**
     * Editing starts only for plain input: no modifiers (the left button held by a press is not
     * one) and, for mice, a single left click.
     */
    @Override
    public boolean isCellEditable(EventObject ev) {
      boolean canEdit = true;
      if (ev instanceof InputEvent) {
        InputEvent ie = (InputEvent) ev;
        MouseEvent me = (ie instanceof MouseEvent) ? (MouseEvent) ie : null;
        // For example, a single left press with Ctrl held has CTRL_DOWN_MASK left after masking,
        // so it gives false. A double click has a count of 2, so it gives false. A key event with
        // no modifiers gives true.
        canEdit = 
            (ie.getModifiersEx() & ~InputEvent.BUTTON1_DOWN_MASK) == 0 &&
            (me == null || (SwingUtilities.isLeftMouseButton(me) && me.getClickCount() == 1));
      }
      return canEdit;
    }

    /**
     * Returning false keeps the table from changing the selection when editing starts on this
     * cell. The selected rows that the remove action reads therefore stay as they were.
     */
    @Override
    public boolean shouldSelectCell(EventObject ev) {
      return false;
    }

    @Override
    public Object getCellEditorValue() {
      return null;
    }

  }
  
  /**
   * Line border around the whole task, with the shared container margin inside it.
   */
  private static final Border TASK_DEFAULT_BORDER = 
      BorderFactory.createCompoundBorder(
          BorderFactory.createLineBorder(Colors.TASK_BORDER),
          // Inner margin
          SwingUtil.createContainerMarginEmptyBorder()
          );
  
  /**
   * Constructor.
   */
  public ToUploadPanel(TasksOperationsHandler handler) {
    tasksOperationsHandler = handler;

    this.setName(ComponentsNames.TO_UPLOAD_LOCAL_TASK.toString());
    this.setBorder(TASK_DEFAULT_BORDER);
    this.setLayout(new GridBagLayout());

    // Drop target for the whole panel.
    createDropTarget(this);

    // The "New task" label
    JLabel newTaskLabel = new JLabel(MessagesProvider.getInstance().getMessage("new_task"));
    Font initialFont = newTaskLabel.getFont();
    // Title font is 4 points larger than the label's default.
    newTaskLabel.setFont(initialFont.deriveFont(initialFont.getSize() + 4f));

    // Base constraints: one cell wide, taking all extra width, left-aligned, no padding. Later
    // rows adjust only what differs.
    GridBagConstraints mainConstr = new GridBagConstraints();
    mainConstr.gridx = 0; 
    mainConstr.gridy = 0;
    mainConstr.gridwidth = 1;
    mainConstr.gridheight = 1;
    mainConstr.weightx = 1;
    mainConstr.weighty = 0;
    mainConstr.fill = GridBagConstraints.NONE;
    mainConstr.anchor = GridBagConstraints.WEST;
    mainConstr.insets = new Insets(0, 0, 0, 0);
    this.add(newTaskLabel, mainConstr);
    
    JLabel reviewFilesHeaderInfo = new JLabel();
    //Review Files section title  
    expandCollapseReviewFilesButton = new ToolbarButton(
        new AbstractAction(
            MessagesProvider.getInstance().getMessage("collapse_review_files"),
            IconsProvider.getInstance().getIcon("/Expanded16.png")) {
              @Override
              public void actionPerformed(ActionEvent e) {
                // The new state is the inverse of the scroll pane's current visibility, so the
                // same action both expands and collapses.
                boolean reviewFilesVisible = !reviewFilesScrollPane.isVisible();
                reviewFilesScrollPane.setVisible(reviewFilesVisible);
                Set<TopicReferenceInfo> ignoredReferences = handler.getLocalTaskHandler().getLocalTaskIgnoredResources();
                // The warning panel's visibility depends only on whether ignored references exist,
                // not on whether the section is expanded.
                reviewFilesIgnoredResourcesPanel.setVisible(ignoredReferences != null && !ignoredReferences.isEmpty());
                reviewFilesMessageArea.setVisible(reviewFilesVisible);
                putValue(
                    SMALL_ICON,
                    IconsProvider.getInstance().getIcon(reviewFilesVisible ? "/Expanded16.png" : "/Collapsed16.png"));
                putValue(SHORT_DESCRIPTION,
                    MessagesProvider.getInstance().getMessage(reviewFilesVisible ? "collapse_review_files" : "expand_review_files"));
                int localTaskReviewFilesCount = handler.getLocalTaskHandler().getLocalTaskReviewFilesCount();
                // When collapsed, the header shows a file count. A count of 1 uses the one_file
                // message; any other count, such as 3, is formatted into x_files. When expanded,
                // the text is cleared.
                reviewFilesHeaderInfo.setText(
                    reviewFilesVisible ? ""
                        : (localTaskReviewFilesCount == 1
                            ? MessagesProvider.getInstance().getMessage("one_file")
                            : MessageFormat.format(MessagesProvider.getInstance().getMessage("x_files"), localTaskReviewFilesCount)));
              }
            },
        false);
    reviewFilesHeader = createSectionHeader(expandCollapseReviewFilesButton, "review_files", reviewFilesHeaderInfo);
    //Update the indent with the size of the button.
    SECTION_INDENT = expandCollapseReviewFilesButton.getPreferredSize().width;

    mainConstr.gridy = mainConstr.gridy + 1;
    mainConstr.fill = GridBagConstraints.HORIZONTAL;
    mainConstr.insets = new Insets(11, 0, 0, 0);
    this.add(reviewFilesHeader, mainConstr);

    //Ignored resources notification panel
    reviewFilesIgnoredResourcesPanel = new JPanel();
    reviewFilesIgnoredResourcesPanel.setLayout(new GridBagLayout());
    reviewFilesIgnoredResourcesPanel.setBorder(BorderFactory.createCompoundBorder(
        BorderFactory.createLineBorder(Colors.WARNING_BORDER_COLOR, 1),
        BorderFactory.createEmptyBorder(3, 9, 9, 3)));
    reviewFilesIgnoredResourcesPanel.setBackground(Colors.WARNING_BG_COLOR);
    reviewFilesIgnoredResourcesPanel.setOpaque(true);
    GridBagConstraints reviewFilesIgnoredConstr = new GridBagConstraints();
    reviewFilesIgnoredConstr.gridx = 0; 
    reviewFilesIgnoredConstr.gridy = 0;
    reviewFilesIgnoredConstr.gridwidth = 1;
    reviewFilesIgnoredConstr.gridheight = 1;
    reviewFilesIgnoredConstr.weightx = 1;
    reviewFilesIgnoredConstr.weighty = 0;
    reviewFilesIgnoredConstr.fill = GridBagConstraints.BOTH;
    reviewFilesIgnoredConstr.anchor = GridBagConstraints.NORTHWEST;
    reviewFilesIgnoredConstr.insets = new Insets(6, 0, 0, 0);
    ExplanationMessageWithLinkWord reviewFilesIgnoredResourcesMessage =
        new ExplanationMessageWithLinkWord(
            MessagesProvider.getInstance().getMessage("manage_ignored_resources"), Colors.WARNING_FG_COLOR, false) {
          @Override
          protected void clicked(String linkText) {
            // Show the ignored resources dialog.
            ManageIgnoredResourcesDialog manageIgnoredResourcesDialog = new ManageIgnoredResourcesDialog();
            // A copy of the ignored references. The removals below touch only this list, which is
            // then passed to the handler as the ones still ignored.
            List<TopicReferenceInfo> localTaskIgnoredResources = 
                new ArrayList<TopicReferenceInfo>(tasksOperationsHandler.getLocalTaskHandler().getLocalTaskIgnoredResources());
            List<TopicReferenceInfo> toBeAdded = 
                manageIgnoredResourcesDialog.showDialog(tasksOperationsHandler.getLocalTaskHandler().getLocalTaskIgnoredResources());
            // A null or empty dialog result means nothing was chosen, and no handler call is made.
            // Otherwise the chosen references move into the review files, and the final argument
            // is true.
            if (toBeAdded != null && !toBeAdded.isEmpty()) {
              // Some of the resources were added.
              List<URL> urlsToBeAdded = new ArrayList<>();
              for (TopicReferenceInfo topicReferenceInfo : toBeAdded) {
                localTaskIgnoredResources.remove(topicReferenceInfo);
                urlsToBeAdded.add(topicReferenceInfo.getReferenceURL());
              }
              tasksOperationsHandler.getLocalTaskHandler()
                  .addLocalTaskReviewFiles(
                      urlsToBeAdded,
                      localTaskIgnoredResources,
                      true);
            }
          }
        };
    reviewFilesIgnoredResourcesMessage.setOpaque(false);
    reviewFilesIgnoredResourcesPanel.add(reviewFilesIgnoredResourcesMessage, reviewFilesIgnoredConstr);
    reviewFilesIgnoredConstr.gridx++;
    reviewFilesIgnoredConstr.weightx = 0;
    reviewFilesIgnoredConstr.fill = GridBagConstraints.NONE;
    reviewFilesIgnoredConstr.anchor = GridBagConstraints.NORTHEAST;
    reviewFilesIgnoredConstr.insets = new Insets(0, 7, 0, 0);
    JButton closeBtn = new JButton(IconsProvider.getInstance().getIcon("/Close16.png"));
    closeBtn.addActionListener(new ActionListener() {
      
      @Override
      public void actionPerformed(ActionEvent e) {
        // Drops every ignored reference at once without adding any of them to the review files.
        tasksOperationsHandler.getLocalTaskHandler().removeAllLocalTaskIgnoredResources();
      }
    });
    // Strips the button down to a flat icon so it blends into the warning background.
    closeBtn.setBorderPainted(false);
    closeBtn.setContentAreaFilled(false);
    closeBtn.setFocusPainted(false);
    closeBtn.setOpaque(false);
    closeBtn.setBorder(BorderFactory.createEmptyBorder());
    closeBtn.setToolTipText(MessagesProvider.getInstance().getMessage("close"));
    reviewFilesIgnoredResourcesPanel.add(closeBtn, reviewFilesIgnoredConstr);
    
    mainConstr.gridy = mainConstr.gridy + 1;
    mainConstr.fill = GridBagConstraints.HORIZONTAL;
    mainConstr.anchor = GridBagConstraints.WEST;    
    mainConstr.insets = new Insets(7, SECTION_INDENT, 0, 0);
    this.add(reviewFilesIgnoredResourcesPanel, mainConstr);
    
    //Review resources panel
    reviewFilesTable = new ReviewResourcesTable() {
      @Override
      public String getToolTipText(MouseEvent e) {
        String tooltip = "";
        if (e.getSource() == reviewFilesTable) {
          int row = reviewFilesTable.rowAtPoint(e.getPoint());
          if (row >= 0) {
            Object url = reviewFilesTable.getModel().getValueAt(row, 0);
            if (url instanceof URL) {
              tooltip = URLUtil.getDescription((URL) url);
            }
          }
        }
        return tooltip;
      }
    };
    // The model asks the table whether a row is selected. This works because reviewFilesTable is
    // already assigned when the override is called later.
    reviewFilesTable.setModel(new FilesTableDataModel() {
      @Override
      boolean isRowSelected(int rowIndex) {
        return reviewFilesTable.isRowSelected(rowIndex);
      }
    });
    reviewFilesTable.setSelectionBackground(Colors.SELECTION_COLOR_FOR_PAINT);
    // The error label is only refreshed while it is showing. Adding a row hides it; a model change
    // that leaves zero rows keeps it shown. A model change while the label is hidden never shows
    // it; only a failed upload does that.
    reviewFilesTable.getModel().addTableModelListener(new TableModelListener() {
      
      @Override
      public void tableChanged(TableModelEvent e) {
        // Only update the error message once it was shown by a failed upload attempt
        if (emptyReviewFilesMessageLabel.isVisible()) {
          updateReviewFilesErrorDisplay(reviewFilesTable.getModel().getRowCount() == 0);
        }
      }
    });

    // No header and no grid; clicks always select whole rows, never single cells.
    reviewFilesTable.setTableHeader(null);
    reviewFilesTable.setShowGrid(false);
    reviewFilesTable.setCellSelectionEnabled(false);
    reviewFilesTable.setRowSelectionAllowed(true);
    // Used for columns whose class is URL. It shows the file name taken from the URL and shows
    // anything else as blank. Setting the border to null removes the focus border the default
    // renderer would paint.
    DefaultTableCellRenderer reviewFileRenderer = new DefaultTableCellRenderer() {
      @Override
      public Component getTableCellRendererComponent(
          JTable table, Object value, boolean isSelected,boolean hasFocus, int row, int column) {

        if(value instanceof URL) {
          value = URLUtil.uncorrect(URLUtil.extractFileName((URL)value));
        } else {
          value = "";
        }

        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        setBorder(null);
        setIcon(IconsProvider.getInstance().getIcon("/ReviewFile.png"));

        return this;
      }
    };
    reviewFilesTable.setDefaultRenderer(URL.class, reviewFileRenderer);

    // Saves the summary first, then collects the URLs of the selected rows and removes them
    // through the handler. After that it selects the row that followed the last removed one.
    removeReviewFilesAction = new AbstractAction(MessagesProvider.getInstance().getMessage("remove"),  
        IconsProvider.getInstance().getIcon("/Delete16.png")) {
      public void actionPerformed(ActionEvent e) {

        // Save the text summary if it has been edited
        saveTaskSummary(handler);

        int[] selectedRows = reviewFilesTable.getSelectedRows();
        if (selectedRows != null) {
          int length = selectedRows.length;
          if (length > 0) {
            // Next selection on last selected row
            int nextRowToSelect = selectedRows[length - 1];
            // Urls to remove 
            List<URL> toRemove = new ArrayList<URL>();
            // For every selected row
            for (int i = 0; i < length; i++) {
              int selectedRow = selectedRows[i];
              if (selectedRow != -1) {
                // Get the url
                toRemove.add((URL)((FilesTableDataModel)reviewFilesTable.getModel()).getValueAt(selectedRow, 0));
              }
              // Decrement next selection because the row was removed
              if (selectedRow < nextRowToSelect) {
                nextRowToSelect--;
              }
            }
            // Update task handler 
            tasksOperationsHandler.getLocalTaskHandler().removeLocalTaskReviewFiles(toRemove);
            // Move selection to nextRowToSelect
            if (nextRowToSelect < reviewFilesTable.getRowCount()) {
              selectRow(nextRowToSelect, true);
            }        
          }
        }
      }
    };

    //Add the "delete" button on a review file row
    RemoveReviewFileEditorAndRenderer editorAndRenderer = new RemoveReviewFileEditorAndRenderer();
    reviewFilesTable.setDefaultEditor(Object.class, editorAndRenderer);
    reviewFilesTable.setDefaultRenderer(Object.class, editorAndRenderer);

    reviewFilesTable.adjustRowSizes();
    /*
     * It is not possible to do the selection removal in the mouseExited() event listener because it can't always be determined if the
     * mouse exited the list or it just went under the popup menu. To fix this, a global mouse listener is added, which is disposed at the
     * next valueChanged event, if there is no selection.
     */
    final boolean[] mouseSelection = {false};
    final Component[] lastEnteredComponent = {null};
    // Registered with the Toolkit, so it sees MOUSE_ENTERED events for every component in the
    // application. If a hover-made selection exists, no popup is showing, and the entered point
    // lies outside the review files scroll pane, it cancels editing and clears the selection.
    final AWTEventListener selectionRemovalListener = new AWTEventListener() {
      @Override
      public void eventDispatched (AWTEvent event) {
        if (event instanceof MouseEvent && reviewFilesTable.getSelectedRow() > -1) {
          // If there is a selection and the mouse entered a component outside of the scroll area 
          MouseEvent e = (MouseEvent) event;
          if (e.getID() == MouseEvent.MOUSE_ENTERED) {
            if (e.getSource() instanceof Component) {
              lastEnteredComponent[0] = (Component) e.getSource();
            }
            // Remove selection if the mouse was not moved to the Review Files panel
            if (mouseSelection[0] && 
                (reviewFilesTable.getComponentPopupMenu() == null
                || !reviewFilesTable.getComponentPopupMenu().isShowing())) {
              // Converts the event point from its source component into scroll pane coordinates
              // before the containment test.
              if (!(reviewFilesScrollPane.contains(
                      SwingUtilities.convertPoint((Component)e.getSource(), e.getPoint(), reviewFilesScrollPane)))) {
                mouseSelection[0] = false;
                if (reviewFilesTable.isEditing()) {
                  TableCellEditor cellEditor = reviewFilesTable.getCellEditor();
                  if (cellEditor != null) {
                    cellEditor.cancelCellEditing();
                  }
                }
                reviewFilesTable.clearSelection();
                // The mouse listener will be removed in the next list selection event 
              }
            }
          }
        }

      }
    }; 
    //Listens for a selection to be made in the table and adds a global mouse listener following the selection
    reviewFilesTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
      private boolean selectionRemovalAdded = false;
      
      @Override
      public void valueChanged(ListSelectionEvent e) {
        if (!e.getValueIsAdjusting()) {
          if (reviewFilesTable.getSelectedRow() > -1) {
            if (!selectionRemovalAdded) {
              Toolkit.getDefaultToolkit().addAWTEventListener(selectionRemovalListener, AWTEvent.MOUSE_EVENT_MASK);
              selectionRemovalAdded = true;
            }
          } else {
            mouseSelection[0] = false;
            Toolkit.getDefaultToolkit().removeAWTEventListener(selectionRemovalListener);
            lastEnteredComponent[0] = null;
            selectionRemovalAdded = false;
          }
        }
      }
    });
    
    //Add delete key action to remove selected review files
    reviewFilesTable.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "delSelection");
    reviewFilesTable.getActionMap().put("delSelection", removeReviewFilesAction);

    //Popup menu for the review files
    final PopupMenu reviewFilesPopupMenu = new PopupMenu();
    //Open in editor action
    reviewFilesPopupMenu.add(new AbstractAction(MessagesProvider.getInstance().getMessage("open_in_editor"), null) {
      @Override
      public void actionPerformed(ActionEvent e) {
        openSelectedURLs(handler);
      }
    });

    reviewFilesPopupMenu.addSeparator();
    reviewFilesPopupMenu.add(removeReviewFilesAction);
    reviewFilesPopupMenu.add(new AbstractAction(MessagesProvider.getInstance().getMessage("remove_all"), null) {
      public void actionPerformed(ActionEvent e) {
        tasksOperationsHandler.getLocalTaskHandler().removeAllLocalTaskReviewFiles();
      }
    });
    
    // When the menu closes, the selection is cleared unless the mouse was last over the table area
    // or the menu itself. A null lastEnteredComponent also clears it.
    reviewFilesPopupMenu.addPopupMenuListener(new PopupMenuListener() {
      
      @Override
      public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
        // Empty implementation
      }
      
      @Override
      public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
        /* Remove the selection if the mouse was moved from the table to the popup menu, then it was clicked on a menu item.
         * When the mouse was moved over the menu item, the popup menu wasn't showing. */
        if (lastEnteredComponent[0] == null || 
            (!SwingUtilities.isDescendingFrom(lastEnteredComponent[0], reviewFilesScrollPane)
             && !SwingUtilities.isDescendingFrom(lastEnteredComponent[0], reviewFilesPopupMenu))) {
          selectRow(-1, true);
        }
      }

      
      @Override
      public void popupMenuCanceled(PopupMenuEvent e) {
        if (lastEnteredComponent[0] == null || 
            (!SwingUtilities.isDescendingFrom(lastEnteredComponent[0], reviewFilesScrollPane)
             && !SwingUtilities.isDescendingFrom(lastEnteredComponent[0], reviewFilesPopupMenu))) {
          selectRow(-1, true);
        }
      }
    });
    
    reviewFilesTable.setComponentPopupMenu(reviewFilesPopupMenu);

    MouseAdapter mouseEventsHandler = new MouseAdapter(){

      @Override
      public void mousePressed(MouseEvent e) {
        // Right press on an unselected row selects it before the popup opens, so menu actions
        // apply to that row. Shift or Ctrl adds it to the existing selection instead of replacing
        // it.
        if(SwingUtilities.isRightMouseButton(e)) {
          int row = reviewFilesTable.rowAtPoint(e.getPoint());
          if (row != -1 && !reviewFilesTable.isRowSelected(row)) {
            // If the click came outside of a selected row, select the row
            selectRow(row, !e.isShiftDown() && !e.isControlDown());
          }
        }
      }

      /**
       * Executed when the mouse was clicked.
       * 
       * @param e  The received mouse event.
       */
      @Override
      public void mouseClicked(MouseEvent e) {
        // Only a plain left double click in column 0 opens the files. It opens every selected row,
        // not only the one clicked.
        if(SwingUtilities.isLeftMouseButton(e) && 
            e.getClickCount() == 2 &&
            e.getModifiersEx() == 0) {
          int column = reviewFilesTable.columnAtPoint(e.getPoint());
          if(column == 0){
            // Open files only on double click in the first column
            openSelectedURLs(handler);
          }
        }
      }
      
      @Override
      public void mouseMoved(MouseEvent e) 
      {
        // Only show selections if the mouse is not used with other keys or while the popup menu is showing
        if (ignoreMouseMove || reviewFilesPopupMenu.isShowing() || e.isShiftDown() || e.isControlDown()) {
          ignoreMouseMove = false;
        } else {
          int row = reviewFilesTable.rowAtPoint(e.getPoint());
          if (row != -1) {
            // The mouse listener will be removed in the next list selection event 
            mouseSelection[0] = true;
            // Replaces the selection with the hovered row if that row is not selected or if
            // several rows are selected. For example, hovering over one row of a three-row
            // selection collapses it to that row.
            if (!reviewFilesTable.isRowSelected(row) || reviewFilesTable.getSelectedRowCount() > 1) {
              // Select only the hovered row
              selectRow(row, true);
            }
            int column = reviewFilesTable.columnAtPoint(e.getPoint());
            if ((0 <= column) && (column < reviewFilesTable.getColumnCount())) {
              // Any edit is cancelled first so the editor does not stay on the previous row.
              // Hovering column 1 then opens the delete button editor on the current row.
              if (reviewFilesTable.isEditing()) {
                TableCellEditor cellEditor = reviewFilesTable.getCellEditor();
                if (cellEditor != null) {
                  cellEditor.cancelCellEditing();
                }
              } 
            }
            if (column == 1) {
              reviewFilesTable.editCellAt(row, column);
            }
          }
        }
      }
    };
    
    reviewFilesTable.addMouseMotionListener(mouseEventsHandler);
    reviewFilesTable.addMouseListener(mouseEventsHandler);

    // The 10x10 preferred size is a placeholder. determineReviewFilesScrollAreaSize sets the real
    // height on each update. Filling the viewport height makes the empty space below the rows part
    // of the table for clicks and the popup.
    reviewFilesScrollPane = new JScrollPane(reviewFilesTable);
    reviewFilesTable.setFillsViewportHeight(true);
    reviewFilesScrollPane.setPreferredSize(new Dimension(10, 10));
    reviewFilesScrollPane.setBackground(Colors.PANELS_BG);


    final JScrollBar verticalScrollBar = reviewFilesScrollPane.getVerticalScrollBar();
    verticalScrollBar.setOpaque(false);
    
    // Passes the wheel event on to the tasks list when there is no scroll bar, or when scrolling
    // up at the top or down at the bottom. Example: value 80, extent 20, maximum 100, scrolling
    // down: 80+20 equals 100, so the outer list scrolls instead.
    reviewFilesScrollPane.addMouseWheelListener(new MouseWheelListener() {
      @Override
      public void mouseWheelMoved(MouseWheelEvent e) {
        /*
         * If the inner scroll pane has no visible scroll bar or it is already
         * at the scrolling limit, delegate the mouse event to the tasks list.
         */
        if (!verticalScrollBar.isVisible() ||
            (e.getUnitsToScroll() < 0 && verticalScrollBar.getValue() == verticalScrollBar.getMinimum())
             || (e.getUnitsToScroll() > 0 &&
                 verticalScrollBar.getValue() + verticalScrollBar.getModel().getExtent() == verticalScrollBar.getMaximum())) {
          handler.delegateMouseEventToTasksList(e);
        }
      }
    });
    
    // Keeps the border in step with the scroll bar, which appears and disappears as rows are added
    // or removed.
    verticalScrollBar.addComponentListener(new ComponentAdapter() {
      @Override
      public void componentShown(ComponentEvent e) {
        // Update the review files scroll pane border
        setReviewFilesTableBorder(verticalScrollBar);
      }
      @Override
      public void componentHidden(ComponentEvent e) {
        setReviewFilesTableBorder(verticalScrollBar);
      }
    });
    
    ThinScrollBarUI ui = new ThinScrollBarUI();
    ui.shouldPaintThumb(true);
    verticalScrollBar.setUI(ui);
    
    mainConstr.gridy = mainConstr.gridy + 1;
    // The review files table is the only row given vertical weight, so it takes all extra height.
    mainConstr.weighty = 1;
    mainConstr.fill = GridBagConstraints.BOTH;
    mainConstr.insets = new Insets(7, SECTION_INDENT, 0, 0);
    this.add(reviewFilesScrollPane, mainConstr);
    // Sets the first border now, because no shown or hidden event has fired yet.
    setReviewFilesTableBorder(verticalScrollBar);
    
    reviewFilesMessageArea = new ExplanationMessageWithLinkWord(MessagesProvider.getInstance().getMessage("review_files_explanation"),
            Colors.TASK_INFO_MESSAGES_FG, true) {
      @Override
      protected void clicked(String linkText) {
        LocalTaskRendererPanel.chooseMoreReviewFiles(handler.getLocalTaskHandler());
      }
    };
    reviewFilesMessageArea.setOpaque(false);
    // The message area becomes a drop target too. createDropTarget already registered it, and
    // setDropTarget installs the same object again.
    reviewFilesMessageArea.setDropTarget(createDropTarget(reviewFilesMessageArea));
    mainConstr.gridy = mainConstr.gridy + 1;
    mainConstr.weighty = 0;
    mainConstr.fill = GridBagConstraints.HORIZONTAL;
    this.add(reviewFilesMessageArea, mainConstr);
    
    //The message of the error for missing review files
    emptyReviewFilesMessageLabel = new JLabel(MessagesProvider.getInstance().getMessage("cannot_upload_task_no_review_file"));
    emptyReviewFilesMessageLabel.setForeground(Colors.ERROR_COLOR);
    mainConstr.gridy = mainConstr.gridy + 1;
    mainConstr.weighty = 0;
    mainConstr.fill = GridBagConstraints.HORIZONTAL;
    mainConstr.insets = new Insets(7, SECTION_INDENT, 0, 0);
    this.add(emptyReviewFilesMessageLabel, mainConstr);
    // Hidden at start; only the upload button's validation shows it.
    updateReviewFilesErrorDisplay(false);
    
    //Context map area
    contextMapMessageArea = new ExplanationMessageWithLinkWord(MessagesProvider.getInstance().getMessage("context_map_explanation"),
        Colors.TASK_INFO_MESSAGES_FG, true);
    contextMapMessageArea.setDropTarget(createDropTarget(contextMapMessageArea));
    
    JLabel contextMapHeaderInfo = new JLabel();
    //Context map section title  
    expandCollapseContextMapButton = new ToolbarButton(
        new AbstractAction(
            MessagesProvider.getInstance().getMessage("collapse_context_map"),
            IconsProvider.getInstance().getIcon("/Expanded16.png")) {
              @Override
              public void actionPerformed(ActionEvent e) {
                boolean contextMapVisible = !contextMapPanel.isVisible();
                contextMapPanel.setVisible(contextMapVisible);
                contextMapMessageArea.setVisible(contextMapVisible);
                putValue(
                    SMALL_ICON,
                    IconsProvider.getInstance().getIcon(contextMapVisible ? "/Expanded16.png" : "/Collapsed16.png"));
                putValue(SHORT_DESCRIPTION,
                    MessagesProvider.getInstance().getMessage(contextMapVisible ? "collapse_context_map" : "expand_context_map"));

                contextMapHeaderInfo.setText(contextMapVisible ? "" : contextMapLabel.getText());
              }
            },
        false);
    contextMapHeader = createSectionHeader(expandCollapseContextMapButton, "context_map", contextMapHeaderInfo);
    mainConstr.gridy = mainConstr.gridy + 1;
    mainConstr.insets = new Insets(16, 0, 0, 0);
    this.add(contextMapHeader, mainConstr);
    
    contextMapPanel.setOpaque(false); 

    mainConstr.gridy = mainConstr.gridy + 1;
    mainConstr.insets = new Insets(7, SECTION_INDENT, 0, 0);
    this.add(contextMapPanel, mainConstr);
    
    final PopupMenu contextMapPopupMenu = new PopupMenu();
    // A plain left double click on the label opens the current map if one is set.
    contextMapLabel.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        if(SwingUtilities.isLeftMouseButton(e) && 
            e.getClickCount() == 2 &&
            e.getModifiersEx() == 0) {
          final URL localTaskContextMap = handler.getLocalTaskHandler().getLocalTaskContextMap();
          if (localTaskContextMap != null) {
            handler.openInEditor(localTaskContextMap);
          }
        }
      }
    });
    
    // isEnabled reads the handler on every call, so enablement is always live. The setEnabled
    // calls in update still matter because they fire the change event that refreshes menu items.
    openContextMapContextualAction = new AbstractAction(MessagesProvider.getInstance().getMessage("open_in_editor")) {
      public void actionPerformed(ActionEvent e) {
        URL localTaskContextMap = handler.getLocalTaskHandler().getLocalTaskContextMap();
        if (localTaskContextMap != null) {
          handler.openInEditor(localTaskContextMap);
        }
      }
      @Override
      public boolean isEnabled() {
        return handler.getLocalTaskHandler().getLocalTaskContextMap() != null;
      };
    };
    contextMapPopupMenu.add(openContextMapContextualAction);
    
    chooseContextMap = 
        new AbstractAction(
            MessagesProvider.getInstance().getMessage("choose_context_map"),  
            IconsProvider.getInstance().getIcon("/EditContextMap.png")) {
      public void actionPerformed(ActionEvent e) {
        changeContextMap(handler);
      }
    };
    
    contextMapPopupMenu.add(chooseContextMap);
    
    // Saves the summary before removing the map, as the review file removal does, so typed text is
    // not lost when the handler changes the task.
    removeContextMapAction = new AbstractAction(
        MessagesProvider.getInstance().getMessage("remove"),
        IconsProvider.getInstance().getIcon("/Delete16.png") ){
          @Override
          public void actionPerformed(ActionEvent e) {
            // Save the text summary if it has been edited
            saveTaskSummary(handler);
            handler.getLocalTaskHandler().removeLocalTaskContextMap();
          }
          @Override
          public boolean isEnabled() {
            return handler.getLocalTaskHandler().getLocalTaskContextMap() != null;
          }
        };
    
    contextMapPopupMenu.addSeparator();
    contextMapPopupMenu.add(removeContextMapAction);
    contextMapLabel.setComponentPopupMenu(contextMapPopupMenu);
    contextMapPanel.setComponentPopupMenu(contextMapPopupMenu);
   
    // Context map row: icon, file label, a choose button, then a remove button that shows only on
    // hover.
    GridBagConstraints constr = new GridBagConstraints();
    constr.gridx = 0;
    constr.gridy = 0;
    constr.gridwidth = 1;
    constr.gridheight = 1;
    constr.weightx = 1;
    constr.weighty = 0;
    constr.insets.right = 4;
    contextMapPanel.add(contextMapIcon, constr);
     
    constr.gridx = constr.gridx + 1;
    constr.fill = GridBagConstraints.HORIZONTAL;
    constr.anchor = GridBagConstraints.WEST;
    constr.insets = new Insets(0, 0, 0, 7);
    contextMapPanel.add(contextMapLabel, constr);
    contextMapPanel.setDropTarget(createDropTarget(contextMapLabel));

    final ToolbarButton editContextMapButton = new ToolbarButton(chooseContextMap, false);
    constr.gridx = constr.gridx + 1;
    constr.weightx = 0;
    constr.fill = GridBagConstraints.NONE;
    constr.insets = new Insets(0, 7, 0, 0);
    contextMapPanel.add(editContextMapButton, constr);
    
    // setVisible never calls the superclass, so the button always keeps its place in the layout
    // and the row never shifts. Hover only decides whether it is painted, and painting also
    // requires a context map to exist.
    final ToolbarButton removeContextMapButton = new ToolbarButton(removeContextMapAction, false){
      // The show variable ensures that the button can't be shown by the toolbar visibility events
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
    constr.gridx = constr.gridx + 1;
    constr.insets.left = 0;
    contextMapPanel.add(removeContextMapButton, constr);
    removeContextMapButton.setVisible(false);

    // Add context map mouse listener and fiddle with the background of the context map panel to highlight it when mouse is over it
    MouseAdapter contextMapMouseEventHandler = new MouseAdapter() {
      // Highlight removal is delayed while the popup menu is showing. 
      private Object lastHoveredComponent = null;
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
      
      { // Use the anonymous class initializer to add the listener to the popup menu
        contextMapPopupMenu.addPopupMenuListener(popupMenuHiddenListener);
      }
      
      // Runs later on the event thread, after the menu has finished hiding, so the isShowing check
      // inside mouseExited sees it closed. A null event makes mouseExited use lastHoveredComponent
      // as the source.
      private void updateHighlightOnMenuHidden() {
        // Remove highlight if the mouse left the panel while the menu was shown
        if (lastHoveredComponent == null || removeHighlight) {
          SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
              // Null event will clear the highlight
              mouseExited(null);
            }
        });
        }
      }
      
      @Override
      public void mouseEntered(java.awt.event.MouseEvent e) {
        // Entering any part of the row cancels a pending highlight removal. Swing delivers the
        // exit from the old part before the entry into the new one, so the highlight comes back
        // when the mouse moves between parts.
        removeHighlight = false;
        lastHoveredComponent = e.getSource();
        if (lastHoveredComponent == editContextMapButton || lastHoveredComponent == removeContextMapButton) {
          ToolbarButton b = (ToolbarButton) lastHoveredComponent;
          b.setOpaque(true);
          b.setContentAreaFilled(true);
        }
        removeContextMapButton.setVisible(true);
        contextMapPanel.setOpaque(true);
        contextMapPanel.setBackground(Colors.SELECTION_COLOR_FOR_PAINT);
        contextMapPanel.repaint();
      }
      public void mouseExited(java.awt.event.MouseEvent e){
        Object source = e != null ? e.getSource() : lastHoveredComponent;
        if (source == editContextMapButton || source == removeContextMapButton) {
          ToolbarButton b = (ToolbarButton) source;
          b.setContentAreaFilled(false);
          b.setOpaque(false);
        }
        // With the menu open, only removeHighlight is set. updateHighlightOnMenuHidden finishes
        // the job once the menu closes.
        if (!contextMapPopupMenu.isShowing()) {
          lastHoveredComponent = null;
          removeContextMapButton.setVisible(false);
          contextMapPanel.setOpaque(false);
          contextMapPanel.repaint();
        } else {
          // Remove the highlight after the popup menu is hidden
          removeHighlight = true;
        }
      }
    };
    
    // Change background of the context map panel and repaint when mouse enters/leaves the context map panel
    contextMapPanel.addMouseListener(contextMapMouseEventHandler);
    contextMapLabel.addMouseListener(contextMapMouseEventHandler);
    editContextMapButton.addMouseListener(contextMapMouseEventHandler);
    removeContextMapButton.addMouseListener(contextMapMouseEventHandler);
    
    mainConstr.gridy = mainConstr.gridy + 1;
    this.add(contextMapMessageArea, mainConstr);
    
    final JLabel summaryLabel = new JLabel(MessagesProvider.getInstance().getMessage("summary") + ":");

    JLabel taskDetailsHeaderInfo = new JLabel();
    //Task details for the local task  
    expandCollapseTaskDetailsButton = new ToolbarButton(
        new AbstractAction(
            MessagesProvider.getInstance().getMessage("collapse_task_details"),
            IconsProvider.getInstance().getIcon("/Expanded16.png")) {
              @Override
              public void actionPerformed(ActionEvent e) {
                boolean taskDetailsVisible = !summaryTextArea.isVisible();
                summaryTextArea.setVisible(taskDetailsVisible);
                summaryLabel.setVisible(taskDetailsVisible);
                putValue(
                    SMALL_ICON,
                    IconsProvider.getInstance().getIcon(taskDetailsVisible ? "/Expanded16.png" : "/Collapsed16.png"));
                putValue(SHORT_DESCRIPTION,
                    MessagesProvider.getInstance().getMessage(taskDetailsVisible ? "collapse_task_details" : "task_details"));
                // Hide description if needed
                taskDetailsHeaderInfo.setText("");
                taskDetailsHeaderInfo.setVisible(!taskDetailsVisible);
                // If the section is collapsed show the start of the task summary
                if (!taskDetailsVisible) {
                  String title = summaryTextArea.getText();
                  if (title != null && !title.trim().isEmpty()) {
                    FontMetrics fm = taskDetailsHeaderInfo.getFontMetrics(ToUploadPanel.this.getFont());
                    // If a parent exists
                    Container localTaskRenderer = ToUploadPanel.this.getParent();
                    Container tasksPanel = localTaskRenderer.getParent();
                    if (tasksPanel != null) {
                    // Look for the maximum description characters, by taking the half of the parent component width
                    int w = tasksPanel.getWidth() / 2;
                    int aproxNumberOfCharsInWidth =  w / fm.charWidth('w');
                    title = TextUtil.getSomeTextConsideringWordBounds(title, aproxNumberOfCharsInWidth);
                    if (title.isEmpty()) {
                      title = summaryTextArea.getText();
                      title = getSomeText(title, aproxNumberOfCharsInWidth);
                    }
                    taskDetailsHeaderInfo.setText(title);
                    }
                    
                  }
                }
              }
    },
    false);
    JPanel taskDetailsHeader = createSectionHeader(expandCollapseTaskDetailsButton, "task_details", taskDetailsHeaderInfo);
    mainConstr.gridy = mainConstr.gridy + 1;
    mainConstr.insets = new Insets(16, 0, 0, 0);
    this.add(taskDetailsHeader, mainConstr);

    // Summary text area
    summaryTextArea.setName(ComponentsNames.SUMMARY_AREA.toString());
    summaryTextArea.setLineWrap(true);
    summaryTextArea.setWrapStyleWord(true);
    
    // Enter is rebound to upload, and Ctrl+Enter takes over Enter's previous action, normally
    // inserting a line break. Enter's old binding must be read before it is overwritten.
    InputMap input = summaryTextArea.getInputMap();
    KeyStroke enter = KeyStroke.getKeyStroke("ENTER");
    KeyStroke ctrlEnter = KeyStroke.getKeyStroke("ctrl ENTER");
    input.put(ctrlEnter, input.get(enter));
    String TASK_UPLOAD = "task.upload.actionkey";
    input.put(enter, TASK_UPLOAD);

    final JButton uploadButton = new JButton(MessagesProvider.getInstance().getMessage("upload"));
    uploadButton.setName(ComponentsNames.UPLOAD_BUTTON_NAME.toString());
    ActionMap actions = summaryTextArea.getActionMap();
    // Goes through doClick so that Enter runs the same validation as clicking Upload.
    actions.put(TASK_UPLOAD, new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        uploadButton.doClick();
      }
    });

    // Install undo and redo support
    installUndoSupport(summaryTextArea);

    // Clear the error display when text is inserted or changed
    summaryTextArea.getDocument().addDocumentListener(new DocumentListener() {
      @Override
      public void removeUpdate(DocumentEvent e) {
        // Nothing to do
      }
      @Override
      public void insertUpdate(DocumentEvent e) {
        if (summaryTextArea.getBorder() == textAreaErrorBorder) {
          updateSummaryTextAreaDisplay(false);
        }
      }
      @Override
      public void changedUpdate(DocumentEvent e) {
        if (summaryTextArea.getBorder() == textAreaErrorBorder) {
          updateSummaryTextAreaDisplay(false);
        }
      }
    });
    
    // Compute some extra space based on the font metrics
    int extraSpace = 5;
    FontMetrics fm = summaryTextArea.getFontMetrics(summaryTextArea.getFont());
    if (fm != null) {
      extraSpace = fm.getMaxDescent();
    }
    
    // Add space to avoid overlapping the border on description
    textAreaDefaultBorder = 
        BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(Colors.TASK_BORDER, 1),
            BorderFactory.createEmptyBorder(extraSpace + 1, extraSpace + 1, extraSpace + 1, extraSpace + 1)); 

    // Thicker error line, with less padding to keep the same total size
    textAreaErrorBorder = BorderFactory.createCompoundBorder(
        BorderFactory.createLineBorder(Colors.ERROR_COLOR, 2),
        BorderFactory.createEmptyBorder(extraSpace, extraSpace, extraSpace, extraSpace));
    
    summaryTextArea.setBorder(textAreaDefaultBorder);
    // Leaving the text area pushes the current text to the handler.
    summaryTextArea.addFocusListener(new FocusAdapter() {
      @Override
      public void focusLost(FocusEvent e) {
        saveTaskSummary(handler);
      }
    });

    JPopupMenu popupMenu = new JPopupMenu();
    popupMenu.add(new AbstractAction(MessagesProvider.getInstance().getMessage("cut")) {
      public void actionPerformed(ActionEvent e) {
        summaryTextArea.cut();
      }
    });
    popupMenu.add(new AbstractAction(MessagesProvider.getInstance().getMessage("copy")) {
      public void actionPerformed(ActionEvent e) {
        summaryTextArea.copy();
      }
    });
    popupMenu.add(new AbstractAction(MessagesProvider.getInstance().getMessage("paste")) {
      public void actionPerformed(ActionEvent e) {
        summaryTextArea.paste();
      }
    });

    summaryTextArea.setComponentPopupMenu(popupMenu);
    
    //The summary label
    mainConstr.gridy = mainConstr.gridy + 1;
    mainConstr.fill = GridBagConstraints.NONE;
    mainConstr.insets = new Insets(7, SECTION_INDENT, 0, 0);
    this.add(summaryLabel, mainConstr);
    
    mainConstr.gridy = mainConstr.gridy + 1;
    mainConstr.fill = GridBagConstraints.HORIZONTAL;
    mainConstr.insets = new Insets(5, SECTION_INDENT, 0, 0);
    this.add(summaryTextArea, mainConstr);
    
    //Summary missing error message
    emptySummaryMessageLabel = new JLabel(MessagesProvider.getInstance().getMessage("enter_task_summary_message"));
    emptySummaryMessageLabel.setForeground(Colors.ERROR_COLOR);
    mainConstr.gridy = mainConstr.gridy + 1;
    mainConstr.fill = GridBagConstraints.NONE;
    mainConstr.insets = new Insets(7, SECTION_INDENT, 0, 0);
    this.add(emptySummaryMessageLabel, mainConstr);
    updateSummaryTextAreaDisplay(false);

    //Panel which holds the buttons
    JPanel buttonsPanel = new JPanel();
    buttonsPanel.setOpaque(false);
    buttonsPanel.setLayout(new BoxLayout(
        buttonsPanel,
        BoxLayout.X_AXIS));
    mainConstr.gridy = mainConstr.gridy + 1;
    mainConstr.fill = GridBagConstraints.HORIZONTAL;
    mainConstr.insets = new Insets(16, 0, 0, 0);
    this.add(buttonsPanel, mainConstr);
    
    buttonsPanel.add(Box.createHorizontalGlue());

    // Uploads only when the trimmed summary is non-empty and at least one review file row exists.
    // For example, a summary of only spaces counts as empty. On failure, each failing part gets
    // its error display, and the panel scrolls to it on a later event cycle.
    uploadButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        final String summary = summaryTextArea.getText();
        final boolean summaryEmpty = summary == null || summary.trim().isEmpty();  
        boolean reviewFilesEmpty = reviewFilesTable.getRowCount() == 0;
        if (!summaryEmpty && !reviewFilesEmpty) {
          // Save the task summary if it has been edited
          saveTaskSummary(handler);
          handler.uploadLocalTask();
        } else {
          AWTUtil.invokeLater(new Runnable() {
            @Override
            public void run() {
              if (summaryEmpty) {
                updateSummaryTextAreaDisplay(true);
                requestFocusInTitleIfEmpty();
                handler.getLocalTaskHandler().scrollToLocalTaskVisible();
              }
              if (reviewFilesEmpty) {
                updateReviewFilesErrorDisplay(true);
                // The label's bounds are in this panel's coordinates, which is what this panel's
                // scrollRectToVisible expects.
                scrollRectToVisible(emptyReviewFilesMessageLabel.getBounds());
              }
            }
          });
        }
      }
    });
    //Upload button
    buttonsPanel.add(uploadButton);
    buttonsPanel.add(Box.createHorizontalStrut(7));
    //Cancel button
    JButton cancelButton = new JButton(MessagesProvider.getInstance().getMessage("cancel"));
    cancelButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        handler.cancelLocalTask();
      }
    });
    buttonsPanel.add(cancelButton);
  }
  
  /**
   * Header layout: toggle button, title, flexible glue, a 7 px gap, then a gray info label that
   * the toggle fills when collapsed. A plain left click on the title clicks the toggle, so both
   * behave the same.
   */
  private static JPanel createSectionHeader(final ToolbarButton expandCollapseButton, String titleTag, JLabel collapsedPanelHeaderInfoLabel) {
    JPanel sectionHeaderPanel = new JPanel();
    sectionHeaderPanel.setLayout(new BoxLayout(sectionHeaderPanel, BoxLayout.X_AXIS));
    sectionHeaderPanel.setOpaque(false);
    
    expandCollapseButton.setBorderPainted(false);
    expandCollapseButton.setContentAreaFilled(false);
    sectionHeaderPanel.add(expandCollapseButton);
    
    JLabel sectionTitleLabel = new JLabel(MessagesProvider.getInstance().getMessage(titleTag));
    sectionTitleLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    MouseAdapter sectionExpandCollapseMouseListener = new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        if (SwingUtilities.isLeftMouseButton(e) && e.getModifiersEx() == 0) {
          expandCollapseButton.doClick();
        }
      }
    };
    sectionTitleLabel.addMouseListener(sectionExpandCollapseMouseListener);
    sectionHeaderPanel.add(sectionTitleLabel);
    sectionHeaderPanel.add(Box.createHorizontalGlue());
    
    sectionHeaderPanel.add(Box.createRigidArea(new Dimension(7, 0)));

    collapsedPanelHeaderInfoLabel.setForeground(Colors.INACTIVE_TEXT_COLOR);
    sectionHeaderPanel.add(collapsedPanelHeaderInfoLabel);
    
    return sectionHeaderPanel;
  }

  private void setReviewFilesTableBorder(final JScrollBar verticalScrollBar) {
    if (verticalScrollBar.isVisible()) {
      reviewFilesScrollPane.setBorder(REVIEW_FILES_FOCUS_BORDER);
    } else {
      reviewFilesScrollPane.setBorder(REVIEW_FILES_EMPTY_BORDER);      
    }
  }
  
  /**
   * Update the border of the task summary text area and the messages associated to the empty content values.
   * 
   * @param emptySummary  <code>true</code> to show error border and message, <code>false</code> otherwise.
   */
  private void updateSummaryTextAreaDisplay(boolean emptySummary) {
    if (emptySummary) {
      summaryTextArea.setBorder(textAreaErrorBorder);
    } else {
      summaryTextArea.setBorder(textAreaDefaultBorder);
    }
    emptySummaryMessageLabel.setVisible(emptySummary);
  }
  
  /**
   * Update the display of the missing review files error message.
   * 
   * @param emptyReviewFiles  <code>true</code> to show error message, <code>false</code> otherwise.
   */
  private void updateReviewFilesErrorDisplay(boolean emptyReviewFiles) {
    emptyReviewFilesMessageLabel.setVisible(emptyReviewFiles);
  }
  
  /**
   * Installs undo and redo support.
   * @param textArea The text area to install the support on.
   */
  private void installUndoSupport(final JTextArea textArea){

    final UndoManager undo = new UndoManager();
    Document doc = textArea.getDocument();

    doc.addUndoableEditListener(new UndoableEditListener() {
      public void undoableEditHappened(UndoableEditEvent evt) {
        undo.addEdit(evt.getEdit());
      }
    });

    textArea.getActionMap().put("Undo", new AbstractAction("Undo") {
      public void actionPerformed(ActionEvent evt) {
        try {
          if (undo.canUndo()) {
            undo.undo();
          }
        } catch (CannotUndoException e) {
        }
      }
    });

    /*
     * Use the command key on MacOS and the control key elsewhere.
     */
    int modifier = PlatformDetector.isMacOS() ? InputEvent.META_DOWN_MASK : InputEvent.CTRL_DOWN_MASK;
    // The false argument binds the key press, not the release.
    KeyStroke undoKS = KeyStroke.getKeyStroke(KeyEvent.VK_Z, modifier, false); 
    textArea.getInputMap().put(undoKS, "Undo");

    textArea.getActionMap().put("Redo", new AbstractAction("Redo") {
      public void actionPerformed(ActionEvent evt) {
        try {
          if (undo.canRedo()) {
            undo.redo();
          }
        } catch (CannotRedoException e) {
        }
      }
    });

    KeyStroke redoKS = KeyStroke.getKeyStroke(KeyEvent.VK_Y, modifier, false); 
    textArea.getInputMap().put(redoKS, "Redo");
  }
  
  /**
   * Creates the DropTarget for the container components.
   * 
   * @param comp Component to be listened for a DnD operations.  
   * 
   * @return The created DropTarget.
   */
  private DropTarget createDropTarget(Component comp) {
    return new DropTarget(
        comp,
        DnDConstants.ACTION_MOVE | DnDConstants.ACTION_COPY, 
        new LocalTaskDropTargetListener() {

          @Override
          public void setPaintDropRectangle(boolean paint, DropTargetDragEvent evt) {
            Point mouseLocation = evt == null ? null : evt.getLocation();

            // Both flags are cleared on every call. A call with paint false therefore removes the
            // overlay when the drag leaves or ends.
            dropOverReviewFiles = false;
            dropOverContextMap = false;
            if (paint) {
              // Draw rectangle for review files and context map sections
              
              // Check where the mouse is located to enable drag and drop highlight over the review file or context map.  
              if (mouseLocation != null) {
                // The header's screen position is converted into comp's coordinates to match the
                // drag location. The hit area runs from the header top over the header, the map
                // row and the explanation, plus 15 px.
                Point contextMapHeaderLocation = contextMapHeader.getLocationOnScreen();
                SwingUtilities.convertPointFromScreen(contextMapHeaderLocation, comp);
                int x = (int)contextMapHeaderLocation.getX();
                int y = (int)contextMapHeaderLocation.getY();
                int w = contextMapHeader.getWidth();
                int h = contextMapHeader.getHeight() + contextMapPanel.getHeight() + contextMapMessageArea.getHeight() + 15;
                Rectangle contextMapRectangle = new Rectangle(x, y, w, h);
                // A drag counts as a context map drop only if it is inside that area and
                // isMapDropEvent accepts it. Any other painted drag goes to the review files.
                if (contextMapRectangle.contains(mouseLocation) && isMapDropEvent(evt)) {
                    dropOverContextMap = true;
                }
              }
              if (!dropOverContextMap) {
                dropOverReviewFiles = true;
              }
            }

            // Dragging over a collapsed section expands it during the drag, so the user can see
            // where the drop will land.
            if (dropOverReviewFiles 
                && areReviewFilesCollapsed()) {
              // Expand the Review Files section
              setCollapsedState(
                  false, 
                  isContextMapCollapsed(), 
                  isTaskDetailsCollapsed());
            }
            
            if (dropOverContextMap &&
                isContextMapCollapsed()) {
              // Expand the Context Map section
              setCollapsedState(
                  areReviewFilesCollapsed(), 
                  false,
                  isTaskDetailsCollapsed());
            }
            
            repaint();
          }
          
          
          @Override
          public void drop(DropTargetDropEvent evt) {
            super.drop(evt);
            // A drop can scroll the table, which produces a synthetic mouse move. ignoreMouseMove
            // makes the hover handler skip that move instead of reselecting a row.
            ignoreMouseMove = true;
            
            requestFocusInTitleIfEmpty();
          }
          
          @Override
          public void addReviewInfo(
              List<URL> droppedFiles,
              List<TopicReferenceInfo> ignoredReferences,
              URL rootMapURL) {
            // Over the context map, only a drop of exactly one file is used, and it becomes the
            // map. Any other count changes nothing. Elsewhere, a root map, if reported, becomes
            // the context map with the flag true, and the files are added as review files.
            if (dropOverContextMap) {
              // Set the context Map
              if (droppedFiles != null 
                  && droppedFiles.size() == 1) {
                tasksOperationsHandler.getLocalTaskHandler().setLocalTaskContextMap(droppedFiles.get(0), false);
              }
            } else {
              // Add the dropped files as review files
              // Use the root map as context map.
              if (rootMapURL != null) {
                tasksOperationsHandler.getLocalTaskHandler().setLocalTaskContextMap(rootMapURL, true);
              }
              
              tasksOperationsHandler.getLocalTaskHandler().addLocalTaskReviewFiles(droppedFiles, ignoredReferences, false);
            }
          }
          
          @Override
          public URL getDITARootMap() {
            return tasksOperationsHandler.getDITARootMap();
          }

          @Override
          public boolean isDropOverContextMap() {
            return dropOverContextMap;
          }
        },
        true,
        null);
  }
  
  /**
   * Refills every widget from the LocalTask. The caret update policy is NEVER_UPDATE while the
   * text is replaced and is restored in finally, so the caret is not moved by this refresh even if
   * something here throws.
   */
  @Override
  public void update(Task task) {
    try {
      
      //To be able to update the text in the textArea
      DefaultCaret caret = (DefaultCaret) summaryTextArea.getCaret();
      caret.setUpdatePolicy(DefaultCaret.NEVER_UPDATE);
      
      // Update the Local Task bean from current task handler to the UI panel
      LocalTask localTask = (LocalTask)task;

      String summary = localTask.getSummary();
  
      summaryTextArea.setText(summary);
  
      // Remove all elements from table
      ((FilesTableDataModel)reviewFilesTable.getModel()).clear();
      
      reviewFilesTable.requestFocus();
      // Set table size
      Set<URL> reviewFiles = localTask.getReviewFiles();
      // Each row is {url, null}. Column 0 holds the URL for the renderer and tooltip, and column 1
      // is the delete button cell.
      int reviewFilesCount = reviewFiles.size();
      if (reviewFilesCount > 0) {
        // Columns: URL, delete button
        for (URL url : reviewFiles) {
          ((DefaultTableModel)reviewFilesTable.getModel()).addRow(new Object[]{url, null});
        }
      }
      determineReviewFilesScrollAreaSize();
  
      Set<TopicReferenceInfo> ignoredReferences = localTask.getIgnoredReferences();
      reviewFilesIgnoredResourcesPanel.setVisible(ignoredReferences != null && !ignoredReferences.isEmpty());
      URL contextMap = localTask.getContextMap();
      // setEnabled fires the change that refreshes the popup items. The actions' own isEnabled
      // still reads the handler directly.
      removeContextMapAction.setEnabled(contextMap != null);
      openContextMapContextualAction.setEnabled(contextMap != null);
      // With no map, the label shows an italic placeholder with no icon or tooltip. With a map, it
      // shows the file name in plain font and the full description as a tooltip.
      if (contextMap == null) {
        contextMapIcon.setIcon(null);
        contextMapLabel.setToolTipText(null);
        contextMapLabel.setText(MessagesProvider.getInstance().getMessage("no_context_map"));
        contextMapLabel.setFont(contextMapLabel.getFont().deriveFont(Font.ITALIC));
        contextMapLabel.setForeground(Colors.NO_CONTEXT_MAP_FG);
      } else {
        contextMapIcon.setIcon(IconsProvider.getInstance().getIcon("/ReviewFile.png"));
        contextMapLabel.setToolTipText(URLUtil.getDescription(contextMap));
        contextMapLabel.setText(contextMap == null ? "" : URLUtil.uncorrect(URLUtil.extractFileName(contextMap)));
        contextMapLabel.setFont(contextMapLabel.getFont().deriveFont(Font.PLAIN));
        contextMapLabel.setForeground(Colors.CONTEXT_MAP_FG);
      }
    } finally {
      
      //Restore to allow further editing/updates
      DefaultCaret caret = (DefaultCaret) summaryTextArea.getCaret();
      caret.setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);
    }
    this.revalidate();
    this.repaint();
  }
  
  /**
   * Focus the text area if empty.
   */
  public void requestFocusInTitleIfEmpty() {
    AWTUtil.invokeLater(new Runnable() {
      @Override
      public void run() {
        String title = summaryTextArea.getText();
        if (title == null || title.isEmpty()) {
          if ( isTaskDetailsCollapsed()) {
            expandCollapseTaskDetailsButton.doClick();
          }
          summaryTextArea.requestFocus();
        }
      }
    });
  }
  
  /**
   * Adds the rows of the given URLs to the current selection without clearing it, skipping URLs
   * not in the table. Marking the selection as adjusting makes the listener react once, at the
   * end. It then scrolls to the lowest selected row.
   */
  public void selectReviewFiles(List<URL> reviewFiles) {
    reviewFilesTable.getSelectionModel().setValueIsAdjusting(true);

    try {
      for (URL url : reviewFiles) {
        int row = getRow(url);
        if (row >= 0) {
          reviewFilesTable.getSelectionModel().addSelectionInterval(row, row);
        }
      }
      
      reviewFilesTable.scrollRectToVisible(
          new Rectangle(reviewFilesTable.getCellRect(
              reviewFilesTable.getSelectedRow(),
              0,
              true)));
    } finally {
      reviewFilesTable.getSelectionModel().setValueIsAdjusting(false);
    }
  }
  
  /**
   * Get the row in the table which contains the given URL.
   * 
   * @param url  The URL to be searched.
   * 
   * @return the row in the table which contains the given URL, -1 if URL is <code>null</code> or
   * not present in the table.
   */
  private int getRow(URL url) {
    int row = -1;
    if (url != null) {
      for(int i = 0; i < reviewFilesTable.getRowCount(); i++) {
        if(url.equals(reviewFilesTable.getModel().getValueAt(i, 0))){
          row = i;
          break;
        }
      }
    }
    return row;
  }
  
  /**
   * Select the given row.
   * 
   * @param row  Row to select.
   * @param clearSelection  <code>true</code> to first clear the selection.
   */
  private void selectRow(int row, boolean clearSelection) {
    if (clearSelection) {
      reviewFilesTable.clearSelection();
    }
    if (row > -1) {
      reviewFilesTable.getSelectionModel().addSelectionInterval(row, row);
    }
  }
  
  /**
   * Example: "Fix\r\nlinks \n" is trimmed to "Fix\r\nlinks". Each LF becomes a space, giving
   * "Fix\r links", and removing CR gives "Fix links". A null text is saved as "".
   */
  public void saveTaskSummary(TasksOperationsHandler handler) {
    // The summary is stored on a single line
    String summary = summaryTextArea.getText();
    if (summary == null) {
      summary = "";
    } else {
      summary = summary.trim();
      summary = summary.replaceAll("\\n", " ");
      summary = summary.replaceAll("\\r", "");
    }
    handler.getLocalTaskHandler().setLocalTaskSummary(summary);
  }

  /**
   * Each collapsed state is read from the visibility of the component its toggle hides.
   */
  public boolean areReviewFilesCollapsed() {
    return !reviewFilesScrollPane.isVisible();
  }
  
  public boolean isContextMapCollapsed() {
    return !contextMapPanel.isVisible();
  }
  
  public boolean isTaskDetailsCollapsed() {
    return !summaryTextArea.isVisible();
  }

  /**
   * Clicks only the toggles whose state differs from the request. Each click inverts one section,
   * so calling twice with the same arguments does nothing the second time.
   */
  public void setCollapsedState(
      boolean reviewFilesCollapsed, 
      boolean contextMapCollapsed, 
      boolean taskDetailsCollapsed) {
    if (reviewFilesCollapsed != areReviewFilesCollapsed()) {
      expandCollapseReviewFilesButton.doClick();
    }
    if (contextMapCollapsed != isContextMapCollapsed()) {
      expandCollapseContextMapButton.doClick();
    }
    if (taskDetailsCollapsed != isTaskDetailsCollapsed()) {
      expandCollapseTaskDetailsButton.doClick();
    }
  }

  /**
   * Open the selected rows link in the editor.
   * 
  * @param handler The handler.
   */
  private void openSelectedURLs(TasksOperationsHandler handler) {
    int[] selectedRows = reviewFilesTable.getSelectedRows();
    for (int row : selectedRows) {
      if (row != -1) {
        URL toOpen = (URL)((FilesTableDataModel)reviewFilesTable.getModel()).getValueAt(row, 0);
        if (toOpen != null) {
          handler.openInEditor(toOpen);
        }
      }
    }
  }
  
  /**
   * Draws after super.paint, so the overlay sits on top of the children. It is a 3 px on, 3 px off
   * dashed rectangle from the section header down to 7 px below its explanation, filled with the
   * border color at alpha 50 of 255.
   */
  @Override
  public void paint(Graphics g) {
    super.paint(g);
    if (dropOverContextMap || dropOverReviewFiles) {
      Graphics2D gg = (Graphics2D) g;
      gg.setColor(Colors.TASK_BORDER);
      gg.setStroke(new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0, new float[] {3f}, 0.0f));
      
      int x;
      int y;
      int w;
      int h;
      if (dropOverReviewFiles) {
        x = reviewFilesHeader.getX();
        y = reviewFilesHeader.getY();
        w = reviewFilesHeader.getWidth();
        h = reviewFilesMessageArea.getY() + reviewFilesMessageArea.getHeight() - y + 7;
      } else {
        x = contextMapHeader.getX();
        y = contextMapHeader.getY();
        w = contextMapHeader.getWidth();
        h = contextMapMessageArea.getY() + contextMapMessageArea.getHeight() - y + 7;        
      }
      gg.drawRect(x, y, w, h);
      gg.setColor(
          new Color(Colors.TASK_BORDER.getRed(), Colors.TASK_BORDER.getGreen(), Colors.TASK_BORDER.getBlue(), 50));
      gg.fillRect(x, y, w, h);
    }   
  }
  
  /**
   * The file chooser starts in the folder of the current map when that map resolves to a local
   * file. Cancelling gives null and changes nothing. A file whose URL cannot be built is only
   * logged.
   */
  private void changeContextMap(TasksOperationsHandler handler) {
    File currentChooserDit = null;
    URL contextMap = handler.getLocalTaskHandler().getLocalTaskContextMap();
    if (contextMap != null) {
      File f = URLUtil.getCanonicalFileFromFileUrl(contextMap);
      if (f != null) {
        currentChooserDit = f.getParentFile();
      }
    }
    File selectedFile = UserInteractionHelper.chooseFile(
        "ditamap", 
        "Ditamap", 
        currentChooserDit,
        MessagesProvider.getInstance().getMessage("choose_context_map"));
    try {
      if (selectedFile != null) {
        handler.getLocalTaskHandler().setLocalTaskContextMap(
            URLUtil.correct(selectedFile),
            false);
      }
    } catch (MalformedURLException e1) {
      logger.error(e1);
    }
  }

  @Override
  public void setSelected(boolean isSelected) {
    // Empty.
  }

  /**
   * Reports true while the summary text area has focus.
   */
  public boolean isUpdating() {
    // It's updating if the summary text area has focus.
    return summaryTextArea.hasFocus();
  }
  
  /**
   * Sets the preferred size for the {@link #reviewFilesScrollPane}
   */
  private void determineReviewFilesScrollAreaSize() {
    int rowCount = reviewFilesTable.getRowCount();
    int rowHeight = reviewFilesTable.getRowHeight();
    if (rowHeight > 0) {
      // 10 rows must be visible at most
      if (rowCount > 10) {
        rowCount = 10;
      }
      reviewFilesScrollPane.setPreferredSize(new Dimension(10, rowHeight * rowCount + 2));
    } else {
      // Row height not specified in the table
      reviewFilesScrollPane.setPreferredSize(new Dimension(10, rowCount * 16));
    }    
  }
  
  /**
   * Example: maxLen 30 with a 50-character text gives the first 26 characters plus " ...", 30
   * characters in all. Text no longer than maxLen is returned unchanged.
   */
  private static String getSomeText(String text, int maxLen) {
    String toReturn = text;
    if (text != null && text.length() > maxLen) {
      toReturn = toReturn.substring(0, maxLen - 4) + " ...";
    }
    return toReturn;
  }
}
