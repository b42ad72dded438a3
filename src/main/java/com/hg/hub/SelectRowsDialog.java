/*
 * Modal picker that runs a query once in its constructor and shows the result read-only. The
 * caller reads the chosen rows through the public table and rows fields.
 */
package com.hg.hub;

import com.hg.data.RowSet;
import com.hg.swing.BaseDialog;
import com.hg.swing.DbSession;
import com.hg.swing.RowSetTableModel;
import com.hg.util.HgException;

import java.awt.BorderLayout;

import javax.swing.JScrollPane;
import javax.swing.JTable;

/**
 * 执行查询并列出结果，供用户选择若干行；确定后由table.getSelectedRows()取得所选行在rows中的位置
 */
public class SelectRowsDialog extends BaseDialog {
	public JTable table;
	public RowSet rows;

	public SelectRowsDialog(DbSession conn, String sql) throws HgException {
		super();
		// The query runs before any component is built, so a failing statement throws from the
		// constructor and no dialog appears.
		rows = conn.query(sql);
		RowSetTableModel model = new RowSetTableModel(rows);
		model.editable = false;
		table = new JTable(model);
		table.setRowHeight(20);
		getContentPane().add(new JScrollPane(table), BorderLayout.CENTER);
		getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
		setSize(300, 300);
		centerOnScreen();
		setTitle("选择");
		setModal(true);
	}
}
