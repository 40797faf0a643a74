package com.valtevik.tasks.view.task.renderer.local;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Table for displaying the list of resources, both ignored or review.
 * 
 *
 */
public abstract class ReviewResourcesTable extends JTable {
  public ReviewResourcesTable() {
    setShowGrid(false);
    setCellSelectionEnabled(false);
    setRowSelectionAllowed(true);
    getTableHeader().setReorderingAllowed(false);
    setSelectionForeground(getForeground());
    getColumnModel().setColumnMargin(0);
  }
  
  /**
   * Adjust the row height to fit the renderers and editors of the first row,
   * and fix the width of the last column.
   */
  public void adjustRowSizes() {
    // Only the renderers and editors count, not the current row height, which already holds the
    // extra pixel of an earlier call; so calling this again keeps the same height.
    int rowHeightFromRenderers = 0;
    int rowHeightFromEditors = 0;
    
    // Only row 0 is measured, so the table must contain at least one row before this is called.
    int columnCount = getColumnCount();
    
    for (int i = 0; i < columnCount; i++) {
      int lastColumnWidth = 0;
      TableCellRenderer cellRenderer = getCellRenderer(0, i);
      
      boolean lastColumn = i == columnCount - 1;
      
      if (cellRenderer != null) {
        Component renderer = prepareRenderer(cellRenderer, 0, i);
        rowHeightFromRenderers = Math.max(rowHeightFromRenderers, renderer.getPreferredSize().height);
        
        if (lastColumn) {
          lastColumnWidth = renderer.getPreferredSize().width;
        }
      }
      
      TableCellEditor cellEditor = getCellEditor(0, i);
      if (cellEditor != null) {
        Component editor = prepareEditor(cellEditor, 0, i);
        if (editor != null) {
          rowHeightFromEditors = Math.max(rowHeightFromEditors, editor.getPreferredSize().height);
          
          if (lastColumn) {
            lastColumnWidth = Math.max(lastColumnWidth, editor.getPreferredSize().width);
          }
        }
      }
      
      if (lastColumn) {
        // Update minimum and maximum width for this column.
        
        JTableHeader tableHeader = getTableHeader();
        if (tableHeader != null) {
          TableCellRenderer defaultRenderer = tableHeader.getDefaultRenderer();
          // The header width is measured with the header's default renderer given the column's
          // header value, so the column is at least as wide as its caption.
          Component renderer = defaultRenderer.getTableCellRendererComponent(this, getColumnModel().getColumn(i).getHeaderValue(), false, false, -1, i);
          lastColumnWidth = Math.max(renderer.getPreferredSize().width, lastColumnWidth);
        }
        
        TableColumn column = getColumnModel().getColumn(i);
        // Minimum, preferred and maximum are all set to the same value, which fixes the width of
        // the last column; resizing is then disabled.
        column.setMinWidth(lastColumnWidth);
        column.setPreferredWidth(lastColumnWidth);
        column.setMaxWidth(lastColumnWidth);

        column.setResizable(false);
      }
    }
    
    // One extra pixel is added to the tallest renderer or editor. For example, a 20-pixel editor
    // gives 21-pixel rows.
    setRowHeight(Math.max(rowHeightFromRenderers, rowHeightFromEditors) + 1);
  }
}
