/*
 * Base JTable for review resources, set up for whole-row selection without grid lines, column
 * reordering or column margin. adjustRowSizes measures row 0 in every column to set one row height
 * from the tallest renderer or editor, and fixes the last column at the widest of its renderer,
 * editor and header, so it expects the model to hold at least one row.
 */
package com.valtevik.tasks.view.task.renderer.local.filestable;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

@SuppressWarnings("serial")
public abstract class ReviewResourcesTable extends JTable {

  /**
   * Constructor.
   */
  public ReviewResourcesTable() {
    setShowGrid(false);
    setCellSelectionEnabled(false);
    setRowSelectionAllowed(true);
    getTableHeader().setReorderingAllowed(false);
    // Selection changes only the background; text keeps its usual color.
    setSelectionForeground(getForeground());
    getColumnModel().setColumnMargin(0);
  }

  /**
   * Adjust the heights of the rows based on the renderer or editor's
   * preferred size.
   */
  public void adjustRowSizes() {
    // Only the renderers and editors count, not the current height, which already holds the extra
    // pixel of an earlier call.
    int rowHeight = 0;
    int columnCount = getColumnCount();
    for (int i = 0; i < columnCount; i++) {
      int width = 0;
      TableCellRenderer cellRenderer = getCellRenderer(0, i);

      boolean lastColumn = i == columnCount - 1;
      if (cellRenderer != null) {
        Component component = prepareRenderer(cellRenderer, 0, i);
        rowHeight = Math.max(rowHeight, component.getPreferredSize().height);
        if (lastColumn) {
          width = component.getPreferredSize().width;
        }
      }

      // Editors are measured alongside renderers, since either may need more room.
      TableCellEditor cellEditor = getCellEditor(0, i);
      Component cmp = null;
      if (cellEditor != null) {
        cmp = prepareEditor(cellEditor, 0, i);
        if (cmp != null) {
          rowHeight = Math.max(rowHeight, cmp.getPreferredSize().height);
          if (lastColumn) {
            width = Math.max(width, cmp.getPreferredSize().width);
          }
        }
      }

      if (lastColumn) {
        JTableHeader tableHeader = getTableHeader();
        if (tableHeader != null) {
          TableCellRenderer headerRenderer = tableHeader.getDefaultRenderer();
          // The header renderer is asked for row -1, so a long column title widens the last
          // column.
          Component headerComp = headerRenderer.getTableCellRendererComponent(this, getColumnModel().getColumn(i).getHeaderValue(), false, false, -1, i);
          width = Math.max(headerComp.getPreferredSize().width, width);
        }

        TableColumn column = getColumnModel().getColumn(i);

        // With all three limits equal the user cannot resize the column; renderer 18, editor 26
        // and header 20 yield 26 pixels.
        column.setMinWidth(width);
        column.setPreferredWidth(width);
        column.setMaxWidth(width);
        column.setResizable(false);
      }
    }
    setRowHeight(rowHeight + 1);
  }
}
