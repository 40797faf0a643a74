package com.valtevik.tasks.view.task.renderer.local.filestable;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.AbstractAction;
import javax.swing.AbstractCellEditor;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import ro.sync.exml.workspace.api.standalone.ui.ToolbarButton;

/**
 * Button Editor and Renderer for the remove review file action.
 */
public class EditorAndRendererForRemoveFileAction extends AbstractCellEditor implements TableCellEditor, TableCellRenderer {
  /**
   * The files table.
   */
  private JTable filesTable;
  /**
   * The editor.
   */
  private final ToolbarButton editor;
  /**
   * Label shown instead of the button when the row is not selected.
   */
  private final JLabel noDeleteReviewFileLabel = new JLabel();
  /**
   * The editor panel.
   */
  private final JPanel editorPanel;

  /**
   * Constructor. Edit and render by this button editor.
   * 
   * @param table
   *          The files table.
   * @param removeFilesAction
   *          The action for the button.
   */
  public EditorAndRendererForRemoveFileAction(JTable table, AbstractAction removeFilesAction) {
    this.filesTable = table;
    // Clicking the button does not take focus from the table.
    editor = new ToolbarButton(removeFilesAction, false);
    editor.setRequestFocusEnabled(false);
    editor.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseEntered(MouseEvent e) {
        // Hovering gives the button its filled editing look.
        prepareEditorForEditing();
      }

      @Override
      public void mouseExited(MouseEvent e) {
        // Leaving the button cancels the active cell edit, so the cell goes back to the renderer.
        if (EditorAndRendererForRemoveFileAction.this.filesTable.isEditing()) {
          TableCellEditor cellEditor = EditorAndRendererForRemoveFileAction.this.filesTable.getCellEditor();
          if (cellEditor != null) {
            cellEditor.cancelCellEditing();
          }
        }
      }
    });

    // Create the editor. 
    editorPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0)) {
      {
        add(EditorAndRendererForRemoveFileAction.this.editor);
      }

      @Override
      protected void paintComponent(Graphics g) {
        // Fills the background first, unless it is not opaque or fully transparent.
        if (this.isOpaque() && this.getBackground().getAlpha() != 0) {
          g.setColor(this.getBackground());
          g.fillRect(0, 0, this.getWidth(), this.getHeight());
        }
        super.paintComponent(g);
      }
    };
  }

  /**
   * Prepare the button for rendering.
   */
  private void prepareEditorForRendering() {
    editor.setContentAreaFilled(false);
    editorPanel.setOpaque(true);
    editorPanel.setBackground(filesTable.getSelectionBackground());
  }

  /**
   * Prepare the button for editing.
   */
  private void prepareEditorForEditing() {
    editor.setContentAreaFilled(true);
    editorPanel.setOpaque(true);
    editorPanel.setBackground(filesTable.getSelectionBackground());
  }

  @Override
  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
      int row, int column) {
    Component result = null;

    // Selected rows show the button on the selection background; other rows show an empty label on
    // the table background.
    if (isSelected) {
      prepareEditorForRendering();
      result = editorPanel;
    } else {
      // The button is shown only on the selected rows.
      noDeleteReviewFileLabel.setOpaque(true);
      noDeleteReviewFileLabel.setBackground(table.getBackground());
      result = noDeleteReviewFileLabel;
    }
    return result;
  }

  @Override
  public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
    // The editor starts with the rendering look; hovering switches it to the editing look.
    prepareEditorForRendering();
    return editorPanel;
  }

  @Override
  public boolean isCellEditable(EventObject eventObject) {
    boolean isEditable = true;
    // Non-input events always start editing. Input events start it only with no modifier keys (the
    // left button held by a press is not one), and mouse events only on a single left click.
    // Shift-clicks and double clicks are left to the table.
    if (eventObject instanceof InputEvent) {
      InputEvent inputEvent = (InputEvent) eventObject;
      MouseEvent mouseEvent = inputEvent instanceof MouseEvent ? (MouseEvent) inputEvent : null;
      isEditable = (inputEvent.getModifiersEx() & ~InputEvent.BUTTON1_DOWN_MASK) == 0
          && (mouseEvent == null || SwingUtilities.isLeftMouseButton(mouseEvent) && mouseEvent.getClickCount() == 1);
    }
    return isEditable;
  }

  @Override
  public boolean shouldSelectCell(EventObject anEvent) {
    // Pressing the button does not change the table selection.
    return false;
  }

  @Override
  public Object getCellEditorValue() {
    // The cell holds no value; the button's action does the work.
    return null;
  }
}
