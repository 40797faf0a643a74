/*
 * Base JTable for file lists: row-only selection, no grid, fixed column order, no column margin.
 * adjustRowSizes sizes the table from row 0, giving every row the tallest renderer or editor
 * height and locking the last column to its widest renderer, editor or header, so the model should
 * already hold a row.
 */
package com.valtevik.tasks.view.task.renderer.local.filestable;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

@SuppressWarnings("serial")
public abstract class FilesTable extends JTable {

  /**
   * Constructor.
   */
  public FilesTable() {
    setShowGrid(false);
    setCellSelectionEnabled(false);
    setRowSelectionAllowed(true);
    getTableHeader().setReorderingAllowed(false);
    // Selected rows keep the normal text color; only their background marks the selection.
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

      // An editor component may be larger than the renderer, so both are measured.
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
          // Row -1 renders the header cell, so the last column is never narrower than its title.
          Component headerComp = headerRenderer.getTableCellRendererComponent(this, getColumnModel().getColumn(i).getHeaderValue(), false, false, -1, i);
          width = Math.max(headerComp.getPreferredSize().width, width);
        }

        TableColumn column = getColumnModel().getColumn(i);

        // Equal minimum, preferred and maximum widths pin the column: renderer 24, editor 30 and
        // header 40 give a fixed 40-pixel column.
        column.setMinWidth(width);
        column.setPreferredWidth(width);
        column.setMaxWidth(width);
        column.setResizable(false);
      }
    }
    // One spare pixel goes on top of the tallest component, so a tallest height of 22 becomes 23.
    setRowHeight(rowHeight + 1);
  }
}
