/*
 * Shows a RowSet to the user: a result of one row with one field appears as plain text in a
 * MessageDialog, and anything else appears in a modal table dialog backed by RowSetTableModel.
 */
package com.hg.swing;

import com.hg.data.RowSet;
import com.hg.util.HgException;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

/**
 * <p>
 * 显示表格
 * </p>
 * 
 */
public class TableDialog extends BaseDialog {
	public JTable table = new JTable();
	/**
	 * One dialog is created on first use and reused afterwards; each call only swaps in a new
	 * model.
	 */
	private static TableDialog instance;

	protected JPanel createButtonPanel() {
		JPanel panel = new JPanel();

		JButton button = new JButton("确定", Resource.getIcon("ok"));
		button.addActionListener(new ReferencedActionListener(this) {
			public void actionPerformed(ActionEvent e) {
				((TableDialog) target).setVisible(false);
			}
		});
		panel.add(button);
		return panel;
	}

	public TableDialog() {
		// Auto-resize is off so wide results keep their column widths and scroll sideways.
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		getContentPane().add(new JScrollPane(table), BorderLayout.CENTER);
		getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
		setSize(380, 230);
		centerOnScreen();
		setTitle("记录集");
		setModal(true);
	}

	public static void showTable(RowSet rs) throws HgException {
		// Example: one row with one field shows just that value as text, while one row with two
		// fields, or two rows with one field, goes to the table.
		if (rs.fieldSize() == 1 && rs.size() == 1) {
			MessageDialog.showMessage2(String.valueOf(rs.getCellValue(0, 0)));
		} else {
			if (instance == null) {
				instance = new TableDialog();
			}
			instance.table.setModel(new RowSetTableModel(rs));
			instance.setVisible(true);
		}
	}

} // class
