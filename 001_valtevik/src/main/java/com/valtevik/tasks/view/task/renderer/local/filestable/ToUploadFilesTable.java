package com.valtevik.tasks.view.task.renderer.local.filestable;

import com.valtevik.tasks.view.TasksOperationsHandler;
import com.valtevik.ui.IconsProvider;
import com.valtevik.ui.MessagesProvider;
import com.valtevik.ui.ThinScrollBarUI;
import com.valtevik.ui.constants.Colors;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;

import ro.sync.basic.util.URLUtil;
import ro.sync.exml.workspace.api.standalone.ui.PopupMenu;

/**
 * Table for documents to upload on the server.
 */
public abstract class ToUploadFilesTable extends FilesTable {
  
  /**
   * Action that removes resources.
   */
  private AbstractAction removeReviewFilesAction;

  /**
   * <code>true</code> if the mouse move events are ignored.
   */
  private boolean ignoreMouseMove;

  /**
   * The scroll pane that contains the table. 
   */
  private JScrollPane scrollPane;

  /**
   * The size of the border around a scrollbar.
   */
  private static final int SCROLL_BAR_BORDER = 1;
  
  private static final Border REVIEW_FILES_EMPTY_BORDER = BorderFactory.createEmptyBorder(SCROLL_BAR_BORDER, SCROLL_BAR_BORDER,
      SCROLL_BAR_BORDER, SCROLL_BAR_BORDER);
  
  private static final CompoundBorder REVIEW_FILES_FOCUS_BORDER = BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Colors.TASK_BORDER, SCROLL_BAR_BORDER),
      BorderFactory.createEmptyBorder(0, 0, 0, 0));
  private TasksOperationsHandler tasksOperationsHandler;
  
  /**
   * Constructor.
   * @param filesCanBeRemoved If <code>true</code> the files in this table are 
   * editable and can be removed, otherwise they are read - only.
   * @param tasksOperationsHandler The handler used to open files and to delegate mouse wheel events.
   */
  public ToUploadFilesTable(boolean filesCanBeRemoved, TasksOperationsHandler tasksOperationsHandler) {
    this.tasksOperationsHandler = tasksOperationsHandler;
    setShowGrid(false);
    setCellSelectionEnabled(false);
    setRowSelectionAllowed(true);
    getTableHeader().setReorderingAllowed(false);
    setSelectionForeground(getForeground());
    getColumnModel().setColumnMargin(0);
    // The model asks the table which rows are selected, so its values can depend on the selection.
    setModel(new FilesTableDataModel() {
      @Override
      boolean isRowSelected(int rowIndex) {
        return ToUploadFilesTable.this.isRowSelected(rowIndex);
      }
    });
    setSelectionBackground(Colors.SELECTION_COLOR_FOR_PAINT);
    // The header is removed after its reordering was disabled, so the table shows rows only.
    setTableHeader(null);
    setShowGrid(false);
    setCellSelectionEnabled(false);
    setRowSelectionAllowed(true);
    // Set default renderer for URL cells.
    setDefaultRenderer();

    // The action that removes resources.
    createAndAddRemoveFileAction(filesCanBeRemoved);
    // One object serves as both editor and renderer for the Object columns, and it is bound to the
    // remove action.
    EditorAndRendererForRemoveFileAction editorAndRenderer = new EditorAndRendererForRemoveFileAction(this, removeReviewFilesAction);
    setDefaultEditor(Object.class, editorAndRenderer);
    setDefaultRenderer(Object.class, editorAndRenderer);

    adjustRowSizes();
    
    addPopupMenu(filesCanBeRemoved);
    
    scrollPane = new JScrollPane(this);
    setFillsViewportHeight(true);
    // A tiny preferred size lets the pane take its height from updateFilesScrollAreaSize.
    scrollPane.setPreferredSize(new Dimension(10, 10));
    scrollPane.setBackground(Colors.PANELS_BG);
    JScrollBar verticalScrollBar = scrollPane.getVerticalScrollBar();
    verticalScrollBar.setOpaque(false);
    
    // The table only consumes wheel events it can use. With no visible scrollbar, or scrolling up
    // at the top, or scrolling down at the bottom, the event goes to the tasks list so the outer
    // list keeps scrolling. For example, value 80, extent 20 and maximum 100 means the bar is at
    // the bottom, so a positive scroll is passed on.
    scrollPane.addMouseWheelListener(e -> {
      if (!verticalScrollBar.isVisible()
          || (e.getUnitsToScroll() < 0
              && verticalScrollBar.getValue() == verticalScrollBar.getMinimum())
          || (e.getUnitsToScroll() > 0 && verticalScrollBar.getValue()
              + verticalScrollBar.getModel().getExtent() == verticalScrollBar.getMaximum())) {
        delegateMouseWeelEvent(e);
      }
    });
    // Update border around scrollbar when it is shown OR hidden.
    verticalScrollBar.addComponentListener(new ComponentAdapter() {
      @Override
      public void componentShown(ComponentEvent e) {
        setTableBorder(verticalScrollBar);
      }

      @Override
      public void componentHidden(ComponentEvent e) {
        setTableBorder(verticalScrollBar);
      }
    });
    ThinScrollBarUI ui = new ThinScrollBarUI();
    ui.shouldPaintThumb(true);
    verticalScrollBar.setUI(ui);   
    setTableBorder(verticalScrollBar);
  }
  
  
  /**
   * Delegates the mouse wheel event to the tasks list.
   * @param e The mouse wheel event.
   */
  public void delegateMouseWeelEvent(MouseWheelEvent e) {
    tasksOperationsHandler.delegateMouseEventToTasksList(e);
  }

  /**
   * Set the border of a scroll pane based on the visibility of the scroll bar.
   * @param verticalScrollBar The scroll bar.
   */
  private void setTableBorder(JScrollBar verticalScrollBar) {
    // The line border is drawn only while the scrollbar is visible. Otherwise an empty border of
    // the same width keeps the layout size unchanged.
    if (verticalScrollBar.isVisible()) {
      // Must have border
      scrollPane.setBorder(REVIEW_FILES_FOCUS_BORDER);
    } else {
      // Doesn't need border.
      scrollPane.setBorder(REVIEW_FILES_EMPTY_BORDER);
    }
  }

 
  /**
   * The cell renderer used for URLs in the table.
   */
  private void setDefaultRenderer() {
    DefaultTableCellRenderer reviewFileRenderer = new DefaultTableCellRenderer() {
      @Override
      public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
          boolean hasFocus, int row, int column) {
        
        // Values that are not URLs render with empty text but still show the file icon.
        if (value instanceof URL) {
          // Show only the file name.
          value = URLUtil.uncorrect(URLUtil.extractFileName((URL) value));
        } else {
          value = "";
        }
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        setBorder(null);
        setIcon(IconsProvider.getInstance().getIcon("/ReviewFile.png"));
        return this;
      }
    };
    setDefaultRenderer(URL.class, reviewFileRenderer);
  }


  /**
   * Open the selected URLs in the editor.
   */
  public void openSelectedURLs() {
    int[] selectedRows = getSelectedRows();
    for (int row : selectedRows) {
      // Entries of -1 are skipped, as are null cells in column 0.
      if (row != -1) {
        // Open in editor.
        URL toOpen = (URL) getModel().getValueAt(row, 0);
        if (toOpen != null) {
          openFileInEditor(toOpen);
        }
      }
    }
  }

  /**
   * Open the given URL in the editor.
   */
  public void openFileInEditor(URL toOpen) {
    tasksOperationsHandler.openInEditor(toOpen);
  }

  /**
   * Remove all files in this table.
   */
  public abstract void removeAllFiles();

  /**
   * Add the pop up menu and the handlers needed for it.
   * 
   * @param filesCanBeRemoved If <code>true</code> the files in this table are 
   * editable and can be removed, otherwise they are read - only.
   */
  private void addPopupMenu(boolean filesCanBeRemoved) {
    // One-element arrays let the lambdas and anonymous classes below change shared state.
    boolean[] mouseSelection = new boolean[] {false};

    // Keeps the last entered component associated with a MouseEvent. Because we can get events from the Popup menu too. 
    Component[] lastEnteredComponent = new Component[] {null};
    
    /* This listener has been added to remove the selection when the mouse is 
     * outside of table and its popup menu.
     */
    PopupMenu reviewFilesPopupMenu = new PopupMenu();
    
    // This listener receives mouse events from the whole application, not just this table. It is
    // registered only while the table has a selection, so the work is limited to that period.
    AWTEventListener selectionRemovalListener = event -> {
      if (event instanceof MouseEvent && getSelectedRow() > -1) {
        MouseEvent e = (MouseEvent) event;

        // Only MOUSE_ENTERED events are used. The component entered last is remembered so the
        // popup listeners can tell whether the mouse left both the table and its popup.
        if (e.getID() == MouseEvent.MOUSE_ENTERED) {
          if (e.getSource() instanceof Component) {
            lastEnteredComponent[0] = (Component) e.getSource(); 
          }

          // Mouse is outside of files table (and its Pop-up menu).
          if (mouseSelection[0] 
              && (getComponentPopupMenu() == null || !getComponentPopupMenu().isShowing())
              && !scrollPane.contains(SwingUtilities.convertPoint((Component)e.getSource(), e.getPoint(), scrollPane))) {
            mouseSelection[0] = false;
            // The editor (the remove button) is cancelled before clearing, so no editor stays on a
            // row that is no longer selected.
            if (isEditing()) {
              // Stop currently used cell editor(remove button).
              TableCellEditor cellEditor = getCellEditor();
              if (cellEditor != null) {
                cellEditor.cancelCellEditing();
              }
            }
            clearSelection();
          }
        }
      }
    };
    // This listener is added if there is a selection in the table.
    getSelectionModel().addListSelectionListener(new ListSelectionListener() {
      private boolean selectionRemovalAdded = false;
      @Override
      public void valueChanged(ListSelectionEvent e) {
        // Adjusting events are skipped so the global listener is added or removed only once per
        // settled change.
        if (!e.getValueIsAdjusting()) {
          if (ToUploadFilesTable.this.getSelectedRow() > -1) {
            // The flag keeps the same listener from being registered twice while the selection
            // changes between non-empty states.
            if (!selectionRemovalAdded) {
              Toolkit.getDefaultToolkit().addAWTEventListener(selectionRemovalListener, AWTEvent.MOUSE_EVENT_MASK);
              selectionRemovalAdded = true;
            }
          } else {
            // When the selection becomes empty, the global listener and the hover state are reset
            // together.
            mouseSelection[0] = false;
            Toolkit.getDefaultToolkit().removeAWTEventListener(selectionRemovalListener);
            lastEnteredComponent[0] = null;
            selectionRemovalAdded = false;
          }
        }
      }
    });
    
    MouseAdapter mouseEventsHandler = new MouseAdapter() {

      @Override
      public void mousePressed(MouseEvent e) {
        if (SwingUtilities.isRightMouseButton(e)) {
          int row = rowAtPoint(e.getPoint());
          // On right-press over an unselected row, that row is selected first so the popup acts on
          // it. Shift or Ctrl adds it to the current selection.
          if (row != -1 && !isRowSelected(row)) {
            // Select the row under the mouse cursor and ignore other selections.
            selectRow(row, !e.isShiftDown() && !e.isControlDown());
          }
        }
      }
      
      @Override
      public void mouseClicked(MouseEvent e) {
        if (SwingUtilities.isLeftMouseButton(e)) {
          // A modifiers value of 0 means no key or other button is held during the double click.
          if (e.getClickCount() == 2 && e.getModifiersEx() == 0) {
            int column = columnAtPoint(e.getPoint());
            if (column == 0) {
              openSelectedURLs();
            }
          }
        }
      }

      @Override
      public void mouseMoved(MouseEvent e) {
        if (!ignoreMouseMove && !reviewFilesPopupMenu.isShowing()
            && !e.isShiftDown() && !e.isControlDown()) {
          int row = rowAtPoint(e.getPoint());
          if (row != -1) {
            mouseSelection[0] = true;
            // Hovering keeps a single selected row. A multi-row selection collapses to the hovered
            // row.
            if (!isRowSelected(row) || getSelectedRowCount() > 1) {
              selectRow(row, true);
            }
            int column = columnAtPoint(e.getPoint());
            // Any open editor is cancelled on each move, so at most the hovered cell can be
            // edited.
            if (0 <= column && column < getColumnCount() && isEditing()) {
              // Stop the editor if mouse is moved to another cell
              TableCellEditor cellEditor = getCellEditor();
              if (cellEditor != null) {
                cellEditor.cancelCellEditing();
              }
            }
            // Column 1 is edited on hover so its editor (the remove button) appears under the
            // mouse.
            if (column == 1) {
              editCellAt(row, column);
            }
          }
        } else {
          // Any move that is skipped clears the flag. As a result, setIgnoreMouseMove(true)
          // suppresses only the next handled move event.
          ignoreMouseMove = false;
        }
      }
    };
    addMouseMotionListener(mouseEventsHandler);
    addMouseListener(mouseEventsHandler);

    // populate the popup with the actions
    
    reviewFilesPopupMenu.add(new AbstractAction(MessagesProvider.getInstance().getMessage("open_in_editor"), null) {

      @Override
      public void actionPerformed(ActionEvent e) {
        openSelectedURLs();
      }
    });

    reviewFilesPopupMenu.addSeparator();

    if (removeReviewFilesAction != null) {
      reviewFilesPopupMenu.add(removeReviewFilesAction);
    }
    
    final AbstractAction removeAllFilesAction = new AbstractAction(
            MessagesProvider.getInstance().getMessage("remove_all"), null) {

      @Override
      public void actionPerformed(ActionEvent e) {
        // Remove all rows.
        DefaultTableModel tableModel = (DefaultTableModel) getModel();
        int length = getRowCount();
        // Rows are removed from last to first so the remaining indices stay valid. After that,
        // subclasses drop the files through removeAllFiles.
        for (int i = length - 1; i >= 0; i--) {
          tableModel.removeRow(i);
        }
        removeAllFiles();
      }
    };
    
    reviewFilesPopupMenu.add(removeAllFilesAction);
    // In read-only tables the entry stays in the menu but is disabled.
    removeAllFilesAction.setEnabled(filesCanBeRemoved);
    
    reviewFilesPopupMenu.addPopupMenuListener(new PopupMenuListener() {
      @Override
      public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
      }
      
      @Override
      public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
        // The popup menu is hidden. Deselect the rows if the mouse last entered a 
        // component outside of this table AND outside of this table pop up menu.
        if (lastEnteredComponent[0] == null
            || !(SwingUtilities.isDescendingFrom(lastEnteredComponent[0], scrollPane) 
                || SwingUtilities.isDescendingFrom(lastEnteredComponent[0], reviewFilesPopupMenu))) {
          // -1 only clears the selection; no row is added.
          selectRow(-1, true);
        }
      }
      
      @Override
      public void popupMenuCanceled(PopupMenuEvent e) {
        // Same as popupMenuWillBecomeInvisible.
        if (lastEnteredComponent[0] == null
            || !(SwingUtilities.isDescendingFrom(lastEnteredComponent[0], scrollPane) 
                || SwingUtilities.isDescendingFrom(lastEnteredComponent[0], reviewFilesPopupMenu))) {
          selectRow(-1, true);
        }
      }
    });
    setComponentPopupMenu(reviewFilesPopupMenu);
  }

  /**
   * Creates, adds and sets the remove function action.
   * @param editable <code>true</code> if the removal function should be enabled.
   */
  private void createAndAddRemoveFileAction(boolean editable) {
    // The action that removes resources.
    removeReviewFilesAction = new AbstractAction(MessagesProvider.getInstance().getMessage("remove"),
        IconsProvider.getInstance().getIcon("/Delete16.png")) {
      @Override
      public void actionPerformed(ActionEvent e) {
        // Remove selection.
        int[] selectedRows = getSelectedRows();
        if (selectedRows != null) {
          int length = selectedRows.length;
          if (length > 0) {
            // If multiple rows are selected, set the selection to the first unselected.
            int nextRowToSelect = selectedRows[length - 1];
            // If multiple rows are selected, remove the rows with the highest value first.
            List<URL> toRemove = new ArrayList<>();
            DefaultTableModel tableModel = (DefaultTableModel) getModel();
            // Rows are removed from the highest selected index down, so the lower indices in
            // selectedRows still point at the same rows. The URLs are collected before each
            // removeRow.
            for (int i = length - 1; i >= 0; i--) {
              int selectedRow = selectedRows[i];
              if (selectedRow != -1) {
                toRemove.add((URL)getModel().getValueAt(selectedRow, 0));
              }
              tableModel.removeRow(selectedRow);
              // nextRowToSelect starts at the last selected index and drops by one for each
              // removed row below it. For example, with rows 2 and 5 selected out of 8, it starts
              // at 5, stays 5 when row 5 goes, and becomes 4 when row 2 goes. Row 4 of the
              // remaining 6 is the row that was at index 6.
              if (selectedRow < nextRowToSelect) {
                nextRowToSelect--;
              }
            }
            removeFiles(toRemove);
            /* The removed row will be just next to the last removed row */
            if (nextRowToSelect < getRowCount()) {
              selectRow(nextRowToSelect, true);
            }
          }
        }
      }
    };

    // DELETE button removes the selected resources.
    getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "delSelection");
    // The DELETE key triggers the same action, so it follows that action's enabled state.
    getActionMap().put("delSelection", removeReviewFilesAction);

    // When editable is false, both the popup entry and the DELETE key do nothing.
    removeReviewFilesAction.setEnabled(editable);
  }

  /**
   * Removes files from the context.
   * @param toRemove Files to be removed.
   */
  public abstract void removeFiles(List<URL> toRemove);

  
  /**
   * Clears the files table.
   */
  public void clear() {
    ((FilesTableDataModel) getModel()).clear();
  }

  @Override
  public String getToolTipText(MouseEvent event) {
    String tooltip = "";
    // Only events from the table itself get a tooltip. An empty string is returned when no URL row
    // is under the mouse.
    if (event.getSource() == this) {
      int row = rowAtPoint(event.getPoint());
      if (row >= 0) {
        Object url = getModel().getValueAt(row, 0);
        if (url instanceof URL) {
          tooltip = URLUtil.getDescription((URL)url);
        }
      }
    }
    return tooltip;
  }
  
  /**
   * Selects the row at the index specified.
   * @param row The index.
   * @param clearSelection If <code>true</code> clears the table's selection.
   */
  private void selectRow(int row, boolean clearSelection) {
    if (clearSelection) {
      clearSelection();
    }
    // A negative row only clears, or leaves the selection as it is.
    if (row > -1) {
      getSelectionModel().addSelectionInterval(row, row);
    }
  }
  
  /**
   * Sets whether or not to ignore mouse move events.
   * @param ignoreMouseMove <code>true</code> to ignore mouse move events
   */
  public void setIgnoreMouseMove(boolean ignoreMouseMove) {
    this.ignoreMouseMove = ignoreMouseMove;
  }


  /**
   * @return the scrollPane that contains this table.
   */
  public JScrollPane getScrollPane() {
    return scrollPane;
  }
  
  
  /**
   * Updates the files scroll area size. 
   * It fits the number of files in the table, having a maximum height for 10 files.
   */
  public void updateFilesScrollAreaSize() {
    // Size the scroll area so that to include all files, but maximum 10 files.
    int rowCount = getRowCount();
    int rowHeight = getRowHeight();
    // Height is rows times rowHeight plus the top and bottom border, with at most 10 rows. For
    // example, 15 rows of 20 px give 10 * 20 + 2 = 202.
    if (rowHeight > 0) {
      // Use row number.
      if (rowCount > 10) {
        rowCount = 10;
      }
      scrollPane.setPreferredSize(new Dimension(10, rowHeight * rowCount + 2 * SCROLL_BAR_BORDER));
    } else {
      // Use estimate.
      scrollPane.setPreferredSize(new Dimension(10, 16 * rowCount));
    }
  }
}
