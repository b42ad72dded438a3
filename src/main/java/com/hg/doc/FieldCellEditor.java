/*
 * Adapts a FormField to a JTable cell editor: each edit loads the cell value as text, with null as
 * empty, into the field and returns its component, and the edited value is read back through
 * getValue2.
 */
package com.hg.doc;

import com.hg.swing.FormField;

import java.awt.Component;

import javax.swing.AbstractCellEditor;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

/**
 * 表格单元格编辑器: 用一个表单字段的组件编辑单元格的值.
 */
public class FieldCellEditor extends AbstractCellEditor implements TableCellEditor {
	private final FormField field;

	public FieldCellEditor(FormField field) {
		this.field = field;
	}

	public Object getCellEditorValue() {
		return field.getValue2();
	}

	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		field.setValue2(value == null ? "" : value.toString());
		return field.component;
	}
}
