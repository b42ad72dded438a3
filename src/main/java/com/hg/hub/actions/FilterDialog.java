/*
 * Builds a cross analysis over an existing query. Each row of an in-memory two-column RowSet pairs
 * an expression with a position code X, Y or V, and the rows are edited in a JTable through
 * combo-box cell editors. Each toolbar action first calls SwingUtil.handleTable, then changes the
 * RowSet and refreshes the table. getResultSql reads the rows in order and wraps the original SQL
 * in a cross(...) call with comma-joined X, Y and V lists, so row order decides the order of
 * expressions within each list.
 */
package com.hg.hub.actions;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.sql.ExprUtil;
import com.hg.swing.BaseDialog;
import com.hg.swing.ChoiceBox;
import com.hg.swing.ChoiceItem;
import com.hg.swing.ErrorHandler;
import com.hg.swing.ObjectAction;
import com.hg.swing.ReferencedActionListener;
import com.hg.swing.Resource;
import com.hg.swing.RowSetTableModel;
import com.hg.swing.SwingUtil;
import com.hg.util.HgException;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolBar;

/**
 * 交叉分析：把当前查询的字段安排为上分组、左分组或统计项，生成以CROSS函数对查询结果分组统计的SQL
 */
public class FilterDialog extends BaseDialog {
	/** 位置：X上分组，Y左分组，V统计 */
	private static final String[] POSITIONS = { "X", "Y", "V" };

	/**
	 * The query being analysed. getResultSql embeds it verbatim inside cross((...)).
	 */
	private String sql;
	/**
	 * Fields of that query. Their names fill the expression combo box, and addFilter cycles
	 * through them.
	 */
	private ArrayList fields;
	private JTable table;
	/**
	 * Backing rows of the table model. Every action edits this RowSet directly and then calls
	 * updateUI so the table shows the change.
	 */
	private RowSet items;

	public FilterDialog(String sql, ArrayList fields) {
		super();
		this.sql = sql;
		this.fields = fields;
		ArrayList cols = new ArrayList();
		cols.add(new Field("EXPR"));
		cols.add(new Field("POSITION"));
		items = new RowSet(cols);
		RowSetTableModel model = new RowSetTableModel(items);
		HashMap aliases = new HashMap();
		aliases.put("EXPR", "表达式");
		aliases.put("POSITION", "位置");
		model.aliases = aliases;
		table = new JTable(model);
		table.setRowHeight(20);
		ChoiceBox exprBox = new ChoiceBox();
		// Editable, so an expression is not limited to the listed field names.
		exprBox.setEditable(true);
		for (int i = 0; i < fields.size(); i++) {
			exprBox.addItem(((Field) fields.get(i)).name);
		}
		table.getColumnModel().getColumn(0).setCellEditor(new DefaultCellEditor(exprBox));
		ChoiceBox positionBox = new ChoiceBox();
		// getResultSql compares the stored POSITION text against X, Y and V. The second argument
		// is the caption shown for each code.
		positionBox.addItem(new ChoiceItem("X", "上分组"));
		positionBox.addItem(new ChoiceItem("Y", "左分组"));
		positionBox.addItem(new ChoiceItem("V", "统计"));
		table.getColumnModel().getColumn(1).setCellEditor(new DefaultCellEditor(positionBox));

		JToolBar toolBar = new JToolBar();
		toolBar.setRollover(true);
		toolBar.add(new ObjectAction("添加", Resource.getIcon("add"), this) {
			@Override
			public void actionPerformed(ActionEvent event) {
				addFilter();
			}
		});
		toolBar.add(new ObjectAction("修改", Resource.getIcon("edit"), this) {
			@Override
			public void actionPerformed(ActionEvent event) {
				editFilter();
			}
		});
		toolBar.add(new ObjectAction("删除", Resource.getIcon("delete"), this) {
			@Override
			public void actionPerformed(ActionEvent event) {
				removeFilter();
			}
		});
		toolBar.add(new ObjectAction("上移", Resource.getIcon("up"), this) {
			@Override
			public void actionPerformed(ActionEvent event) {
				moveUp();
			}
		});
		toolBar.add(new ObjectAction("下移", Resource.getIcon("down"), this) {
			@Override
			public void actionPerformed(ActionEvent event) {
				moveDown();
			}
		});
		toolBar.add(new ObjectAction("清除", Resource.getIcon("clear"), this) {
			@Override
			public void actionPerformed(ActionEvent event) {
				clearFilters();
			}
		});
		getContentPane().add(toolBar, BorderLayout.NORTH);
		getContentPane().add(new JScrollPane(table), BorderLayout.CENTER);
		getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
		setSize(360, 300);
		centerOnScreen();
		setTitle("交叉分析");
		setModal(true);
	}

	/**
	 * 确定前结束表格的编辑
	 */
	protected ArrayList createButtons() {
		// Index 0 is the first button in BaseDialog's list. The added listener runs
		// SwingUtil.handleTable on the table each time that button is pressed.
		ArrayList buttons = super.createButtons();
		// The table is fetched per event rather than captured, so a replaced table is still seen.
		((JButton) buttons.get(0)).addActionListener(new ReferencedActionListener(this) {
			@Override
			public void actionPerformed(ActionEvent event) {
				SwingUtil.handleTable(getTable());
			}
		});
		return buttons;
	}

	public JTable getTable() {
		return table;
	}

	/**
	 * 加一行：下一个字段，放在左分组
	 */
	public void addFilter() {
		SwingUtil.handleTable(table);
		try {
			Row r = items.add();
			if (fields.size() > 0) {
				// The row count after adding picks the next field, wrapping around. With 3 fields,
				// the 4th row gets field (4-1)%3 = 0. If there are no fields, EXPR is left unset.
				r.set("EXPR", ((Field) fields.get((items.size() - 1) % fields.size())).name);
			}
			// Every new row starts as Y.
			r.set("POSITION", "Y");
		} catch (HgException e) {
			ErrorHandler.showError(this, e);
		}
		table.updateUI();
		// Selects the row just added, at index size-1.
		table.setRowSelectionInterval(items.size() - 1, items.size() - 1);
	}

	/**
	 * 编辑选中行的表达式
	 */
	public void editFilter() {
		int i = table.getSelectedRow();
		if (i >= 0) {
			// Starts editing only the expression cell. Without a selection, nothing happens.
			table.editCellAt(i, 0);
		}
	}

	public void removeFilter() {
		SwingUtil.handleTable(table);
		int i = table.getSelectedRow();
		if (i >= 0) {
			try {
				items.remove(i);
			} catch (HgException e) {
				ErrorHandler.showError(this, e);
			}
			// The selection is cleared because the old index can point past the end after removal,
			// for example when the last row was removed.
			table.clearSelection();
			table.updateUI();
		}
	}

	public void moveUp() {
		move(-1);
	}

	public void moveDown() {
		move(1);
	}

	private void move(int step) {
		SwingUtil.handleTable(table);
		int i = table.getSelectedRow();
		int j = i + step;
		// Moves only when a row is selected and the target stays within 0..size-1. moveUp on row 0
		// gives j = -1, and moveDown on the last row gives j = size, so neither changes anything.
		if (i >= 0 && j >= 0 && j < items.size()) {
			try {
				// Swaps the EXPR and POSITION values of rows i and j instead of the row objects.
				// The selection then moves to j, so repeated moves follow the same entry.
				Row r = items.get(i);
				Object expr = r.get("EXPR");
				Object pos = r.get("POSITION");
				Row o = items.get(j);
				r.set("EXPR", o.get("EXPR"));
				r.set("POSITION", o.get("POSITION"));
				o.set("EXPR", expr);
				o.set("POSITION", pos);
			} catch (HgException e) {
				ErrorHandler.showError(this, e);
			}
			table.updateUI();
			table.setRowSelectionInterval(j, j);
		}
	}

	public void clearFilters() {
		SwingUtil.handleTable(table);
		try {
			items.clear();
		} catch (HgException e) {
			ErrorHandler.showError(this, e);
		}
		table.updateUI();
	}

	/**
	 * 以CROSS函数对原查询结果分组统计：select * from cross((原查询), '上分组', '左分组', '统计')，没有统计项时为计数
	 */
	public String getResultSql() {
		SwingUtil.handleTable(table);
		StringBuffer[] lists = new StringBuffer[] { new StringBuffer(), new StringBuffer(), new StringBuffer() };
		try {
			for (int i = 0; i < items.size(); i++) {
				Row r = items.get(i);
				String expr = r.getString("EXPR", "").trim();
				for (int p = 0; p < POSITIONS.length; p++) {
					// Blank expressions are skipped. A POSITION other than X, Y or V matches no
					// list, so such a row adds nothing.
					if (expr.length() > 0 && POSITIONS[p].equals(r.getString("POSITION", ""))) {
						// A comma goes only between entries: rows (a,Y) and (b,Y) give "a,b".
						lists[p].append(lists[p].length() > 0 ? "," : "").append(expr);
					}
				}
			}
		} catch (HgException e) {
			// After an error is shown, the SQL is still built from the lists gathered so far.
			ErrorHandler.showError(this, e);
		}
		// Example: sql "select * from t" with rows (a,X), (b,Y), (c,Y), (d,V) gives select * from
		// cross((select * from t), Q("a"), Q("b,c"), Q("d")), where Q is ExprUtil.quote. The X and
		// Y arguments are always passed, even when empty. The V argument is left out when no row
		// is V.
		StringBuffer sb = new StringBuffer("select * from cross((").append(sql).append("), ");
		sb.append(ExprUtil.quote(lists[0].toString())).append(", ").append(ExprUtil.quote(lists[1].toString()));
		if (lists[2].length() > 0) {
			sb.append(", ").append(ExprUtil.quote(lists[2].toString()));
		}
		return sb.append(")").toString();
	}
}
