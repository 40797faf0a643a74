package com.valtevik.tasks.view.task.renderer.local.filestable;

import java.net.URL;

import javax.swing.table.DefaultTableModel;

/**
 * The model of a files table: column 0 holds the file URL, column 1 the remove button of the row.
 */
@SuppressWarnings("serial")
public abstract class FilesTableDataModel extends DefaultTableModel {
   
  @Override
  public int getColumnCount() {
    // Always two columns, whatever column identifiers the table was given.
    return 2;
  }
  
  @Override
  public Class<?> getColumnClass(int columnIndex) {
    return columnIndex == 0 ? URL.class : Object.class;
  }
  
  /**
   * Only column 0 holds the URL; column 1 always reads as null because its cell is the delete
   * button.
   */
  @Override
  public Object getValueAt(int row, int column) {
    Object value = null;
    // With no rows this returns null instead of indexing the empty data vector.
    if (!dataVector.isEmpty()) {
      value = column == 0 ? super.getValueAt(row, column) : null;
    }
    return value;
  }

  /**
   * Edits never reach the model; rows change only through addRow and clear().
   */
  @Override
  public void setValueAt(Object aValue, int row, int column) {
    // Empty implementation
  }

  @Override
  public boolean isCellEditable(int row, int column) {
    // Only the delete button cell can be "edited"
    return column == 1 && isRowSelected(row);
  }

  /**
   * Removes all the rows.
   */
  public void clear() {
    // Clears directly and fires one data-changed event, instead of one event per removed row.
    dataVector.clear();
    fireTableDataChanged();
  }

  /**
   * @param rowIndex A row.
   * 
   * @return <code>true</code> if the row is selected in the table.
   */
  abstract boolean isRowSelected(int rowIndex);

}
