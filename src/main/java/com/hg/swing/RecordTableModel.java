/*
 * Table model that reads and writes cells directly in a list of maps. Each row is a Map, and
 * column i shows the value stored under columnKeys[i] with the header columnNames[i]. Edits are
 * put back into the row's map. Listener registration is ignored, so no change events are sent.
 */
package com.hg.swing;

import java.util.List;
import java.util.Map;

import javax.swing.event.TableModelListener;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableModel;

/**
 * A table model that drives itself from a list of maps
 */
public class RecordTableModel implements TableModel {
	public TableCellEditor[] editors;
	public String[] columnKeys;
	public String[] columnNames;
	
	 public List	rows;
	public boolean editable = true;
	static Class	stringClass;

	public RecordTableModel(String[] keys, String[] columns, TableCellEditor[] editors, List rows) {
		columnKeys = keys;
		columnNames = columns;
		this.rows = rows;
		this.editors = editors;
	}

	/**
	 * The count follows the list as it stands, so rows added to the list appear on the next read.
	 */
	public int getRowCount() {
		return rows.size();
	}

	public int getColumnCount() {
		return columnKeys.length;
	}

	public String getColumnName(int columnIndex) {
		return columnNames[columnIndex];
	}

	/**
	 * Every column reports String, loaded once and cached in stringClass.
	 */
	public Class getColumnClass(int columnIndex) {
		Class c = stringClass;
		if (c == null) {

			try {
				c = Class.forName("java.lang.String");
			} catch (ClassNotFoundException ex) {
				throw new NoClassDefFoundError(ex.getMessage());
			}
			stringClass = c;
		}
		return c;
	}

	/**
	 * Returns the editable flag for every cell.
	 */
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		return editable;
	}

	public Object getValueAt(int rowIndex, int columnIndex) {
		return ((Map) rows.get(rowIndex)).get(columnKeys[columnIndex]);
	}

	public void setValueAt(Object value, int rowIndex, int columnIndex) {
		Map row = (Map)rows.get(rowIndex);
		row.put(columnKeys[columnIndex], value);
	}

	public void addTableModelListener(TableModelListener l) {
	}

	public void removeTableModelListener(TableModelListener l) {
	}

}
