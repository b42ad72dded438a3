/*
 * Draws a table cell as a check box whose checked state is derived from the cell value.
 */
package com.hg.swing;

import com.hg.util.ValueConverter;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * <p>
 * 表格内复选框的显示
 * </p>
 * 
 * 
 */
public class CheckBoxCellRenderer extends DefaultTableCellRenderer {
	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column) {
		// A new check box is built on every render call, and ValueConverter.toBooleanOrFalse
		// decides its state from the raw value.
		JCheckBox check = new JCheckBox("",ValueConverter.toBooleanOrFalse(value));
		// Selected rows keep the check box's default background; other rows get white.
		if (!isSelected) check.setBackground(Color.white);
		return check;
	}
}// class
