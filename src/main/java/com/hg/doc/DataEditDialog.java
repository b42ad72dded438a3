/*
 * Modal dialog that lets the user edit a RowSet as a table. setData turns each row into a map
 * keyed by generated column keys, wraps the maps in a RecordTableModel and shows the dialog, which
 * blocks until it is closed; getData then rebuilds a RowSet from the visible column headers and
 * cell values. Toolbar actions edit the shared table and tableModel in place: row changes touch
 * the model's row list, column renames and removals touch only the view's column model, and
 * appending a column extends both. The dialog is reached through a single lazily created instance.
 */
package com.hg.doc;

import com.hg.swing.BaseDialog;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.swing.ObjectAction;
import com.hg.swing.RecordTableModel;
import com.hg.swing.Resource;
import com.hg.util.Base64Codec;
import com.hg.util.HgException;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Action;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Data editing dialog
 */
public class DataEditDialog extends BaseDialog {
	private JTable table;
	/**
	 * Replaced by each setData call; the row actions write to its rows list directly.
	 */
	private RecordTableModel tableModel;
	private int columnSeq = 3; // Number used in the next appended column's name

	private DataEditDialog() {
		// Each action is stored under a key so the toolbar below can pick actions by name; every
		// handler only forwards to a method of this class.
		HashMap actions = new HashMap();
		actions.put("rename", new ObjectAction("修改列名", Resource.getIcon("edit"), this) {
			@Override
			public void actionPerformed(ActionEvent e) {
				renameColumn();
			}
		});
		actions.put("insertRow", new ObjectAction("插入行", Resource.getIcon("addRow"), this) {
			@Override
			public void actionPerformed(ActionEvent e) {
				insertRow();
			}
		});
		actions.put("appendRow", new ObjectAction("追加行", Resource.getIcon("appendRow"), this) {
			@Override
			public void actionPerformed(ActionEvent e) {
				appendRow();
			}
		});
		actions.put("insertMRow", new ObjectAction("插入多行...", Resource.getIcon("addMRow"), this) {
			@Override
			public void actionPerformed(ActionEvent e) {
				insertMultipleRows();
			}
		});
		actions.put("insertCol", new ObjectAction("插入列", Resource.getIcon("addCol"), this) {
			@Override
			public void actionPerformed(ActionEvent e) {
				insertColumn();
			}
		});
		actions.put("appendCol", new ObjectAction("追加列", Resource.getIcon("appendCol"), this) {
			@Override
			public void actionPerformed(ActionEvent e) {
				appendColumn();
			}
		});
		actions.put("insertMCol", new ObjectAction("插入多列...", Resource.getIcon("addMCol"), this) {
			@Override
			public void actionPerformed(ActionEvent e) {
				insertMultipleColumns();
			}
		});
		actions.put("delRow", new ObjectAction("删除行", Resource.getIcon("delRow"), this) {
			@Override
			public void actionPerformed(ActionEvent e) {
				deleteRow();
			}
		});
		actions.put("delCol", new ObjectAction("删除列", Resource.getIcon("delCol"), this) {
			@Override
			public void actionPerformed(ActionEvent e) {
				deleteColumn();
			}
		});
		actions.put("ok", new ObjectAction("确定", Resource.getIcon("ok"), this) {
			@Override
			public void actionPerformed(ActionEvent e) {
				confirm();
			}
		});
		actions.put("cancel", new ObjectAction("取消", Resource.getIcon("cancel"), this) {
			@Override
			public void actionPerformed(ActionEvent e) {
				cancel();
			}
		});

		// The toolbar shows rename, insert row, append row, append column, delete row, delete
		// column, then OK and Cancel.
		JToolBar tb = new JToolBar();
		tb.setRollover(true);
		tb.add((Action) actions.get("rename"));
		tb.add((Action) actions.get("insertRow"));
		tb.add((Action) actions.get("appendRow"));
		tb.add((Action) actions.get("appendCol"));
		tb.add((Action) actions.get("delRow"));
		tb.add((Action) actions.get("delCol"));
		tb.add((Action) actions.get("ok"));
		tb.add((Action) actions.get("cancel"));

		// Placeholder rows, not passed to the table
		ArrayList rows = new ArrayList();
		for (int i = 0; i < 5; i++) {
			HashMap colValues = new HashMap();
			rows.add(colValues);
		}

		// The model field is still unset at this point; setData installs the real model before the
		// dialog is shown.
		table = new JTable(tableModel);
		table.setRowHeight(20);
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		table.setCellSelectionEnabled(true);

		Container cp = getContentPane();
		cp.setLayout(new BorderLayout());
		cp.add(tb, BorderLayout.NORTH);
		cp.add(new JScrollPane(table), BorderLayout.CENTER);

		setTitle("编辑数据");
		setSize(300, 400);
		centerOnScreen();
		setModal(true); // Block message loop
	}

	protected void renameColumn() {
		// With no column selected only the first column is renamed; otherwise each column from the
		// first selected one onward is prompted for in turn, and a null answer (Cancel) leaves
		// that header unchanged.
		int colcnt = table.getSelectedColumnCount();
		int sidx = table.getSelectedColumn();
		if (colcnt == 0) {
			sidx = 0;
			colcnt = 1;
		}
		for (int i = 0; i < colcnt; i++) {
			TableColumn col = table.getColumnModel().getColumn(sidx + i);
			String v = JOptionPane.showInputDialog(this, "修改列名", col.getHeaderValue().toString());
			if (v != null) {
				col.setHeaderValue(v);
			}
		}
		table.updateUI();
	}

	protected void deleteColumn() {
		// Removing at the same index repeatedly works because each removal shifts the next
		// selected column into sidx: with columns 2 to 4 selected, column 2 is removed three
		// times. Only the view column goes, which is enough for getData since it reads the column
		// model. With nothing selected the count is 0 and nothing is removed.
		int colcnt = table.getSelectedColumnCount();
		int sidx = table.getSelectedColumn();
		for (int i = 0; i < colcnt; i++) {
			table.removeColumn(table.getColumnModel().getColumn(sidx));
		}
		table.updateUI();
	}

	/**
	 * The selected rows are removed from the last one upward, so the indices not yet removed stay
	 * valid even when the selection is not contiguous. Selection then returns to the first row if
	 * any remain.
	 */
	protected void deleteRow() {
		int[] selected = table.getSelectedRows();
		for (int i = selected.length - 1; i >= 0; i--) {
			// Once the list is empty, any remaining indices are skipped instead of removed.
			if (tableModel.rows.size() > 0) {
				tableModel.rows.remove(selected[i]);
			}
		}
		if (tableModel.rows.size() > 0) {
			table.setRowSelectionInterval(0, 0);
		}
		table.updateUI();
	}

	protected void insertMultipleColumns() {

	}

	protected void appendColumn() {
		// The key and name arrays each grow by one and are swapped into the model. The new key is
		// random and the title uses columnSeq, so the first append yields 列3 and moves columnSeq
		// to 4; setData never resets it, so numbering continues across uses of the shared
		// instance.
		String[] keys = new String[tableModel.columnKeys.length + 1];
		System.arraycopy(tableModel.columnKeys, 0, keys, 0, tableModel.columnKeys.length);
		keys[keys.length - 1] = Base64Codec.randomUuid();
		tableModel.columnKeys = keys;

		String[] names = new String[tableModel.columnNames.length + 1];
		System.arraycopy(tableModel.columnNames, 0, names, 0, tableModel.columnNames.length);
		names[names.length - 1] = new StringBuffer("列").append(columnSeq++).toString();
		tableModel.columnNames = names;

		// The view column points at the new last model index, so it appears at the right edge.
		table.addColumn(new TableColumn(tableModel.columnNames.length - 1));
	}

	protected void insertColumn() {
	}

	protected void insertMultipleRows() {

	}

	protected void appendRow() {
		// Inserts an empty row below the selected one: with row 2 selected it goes in at 3, and
		// with no selection getSelectedRow is -1, so it goes in at 0.
		tableModel.rows.add(table.getSelectedRow() + 1, new HashMap());

		table.updateUI();
	}

	public void setData(RowSet data) {
		// Reset for each edit session, so closing without OK reads as not confirmed.
		confirmed = false;
		if (data == null) {
			// Sample data
			ArrayList fields = new ArrayList();
			fields.add(new Field("类别"));
			fields.add(new Field("数量"));
			data = new RowSet(fields);
			for (int i = 0; i < 5; i++) {
				try {
					Row row = data.add();
					row.set(0, String.valueOf((char) ('A' + i)));
					row.set(1, String.valueOf((i + 1) * 10));
				} catch (HgException e) {
					// ignored
				}
			}
		}
		String[] keys = new String[data.fieldSize()];
		String[] names = new String[keys.length];
		ArrayList rows = new ArrayList();
		// Each column gets a generated key; the field name becomes its title
		for (int i = 0; i < names.length; i++) {
			keys[i] = Base64Codec.randomUuid();
			names[i] = data.fieldAt(i).name;
		}
		for (int i = 0; i < data.size(); i++) {
			try {
				Map row = data.get(i).toMap();
				for (int j = 0; j < names.length; j++) {
					// The map from toMap is keyed by field name; each value is moved under the
					// generated key at the same index, so the row's keys match the keys array
					// given to the model.
					row.put(keys[j], row.remove(names[j]));
				}
				rows.add(row);
			} catch (HgException e) {
				// ignored
			}
		}
		tableModel = new RecordTableModel(keys, names, null, rows);
		table.setModel(tableModel);
		table.updateUI();
		// The dialog is modal, so this call returns only after it is hidden; confirmed and getData
		// can then be read.
		setVisible(true);
	}

	public RowSet getData() {
		// Field names come from the headers in view order, so renamed, removed and appended
		// columns are all reflected; values are read per view column with getValueAt, in that same
		// order. A failure while filling a row ends that row; later rows are still read.
		ArrayList fields = new ArrayList();
		TableColumnModel columnModel = table.getColumnModel();
		for (int i = 0; i < columnModel.getColumnCount(); i++) {
			fields.add(new Field(columnModel.getColumn(i).getHeaderValue().toString()));
		}
		RowSet data = new RowSet(fields);
		for (int i = 0; i < tableModel.rows.size(); i++) {
			try {
				Row row = data.add();
				for (int j = 0; j < table.getColumnCount(); j++) {
					row.set(j, table.getValueAt(i, j));
				}
			} catch (HgException e) {
				// ignored
			}
		}
		return data;
	}

	protected void insertRow() {
		// No selection gives -1, which is mapped to the top row.
		int i = table.getSelectedRow();
		if (i < 0) {
			i = 0;
		}
		tableModel.rows.add(i, new HashMap());
		if (tableModel.rows.size() > 1) {// Keep the selection on the row that was shifted down
			table.setRowSelectionInterval(i + 1, i + 1);
		}
		table.updateUI();
	}

	private static DataEditDialog instance;

	public static DataEditDialog getInstance() {
		// Created on the first request and reused afterwards, so state such as columnSeq carries
		// over between uses.
		if (instance == null) {
			instance = new DataEditDialog();
		}
		return instance;
	}

	/**
	 * Opens with the sample data. The dialog is modal, so exit runs only after it is closed.
	 */
	public static void main(String args[]) {
		getInstance().setData(null);
		System.exit(0);
	}
}
