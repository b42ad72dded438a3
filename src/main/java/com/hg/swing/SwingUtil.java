/*
 * Commits any cell edit still in progress, so the value being typed reaches the table model before
 * that model is read.
 */
package com.hg.swing;

import javax.swing.JTable;

/**
 * <p>
 * 界面辅助方法
 * </p>
 */
public class SwingUtil {
	/**
	 * 结束表格的单元格编辑，正在编辑的值写入表格模型
	 */
	public static void handleTable(JTable table) {
		if (table.isEditing()) {
			table.getCellEditor().stopCellEditing();
		}
	}
}
