/*
 * Editable grid of column definitions that produces the column list of a create table statement.
 * The constructor builds a RowSet with NAME and DATA_TYPE plus the columns from extraFields. It
 * wires a type combo box and check boxes, and toolbar buttons add and delete rows. buildList walks
 * the rows, skips blank names, and asks rowSql for each column's trailing attributes. Subclasses
 * can change the extra columns through extraFields, extraLabels and rowSql.
 */
package com.hg.hub;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.swing.CheckBoxCellRenderer;
import com.hg.swing.ErrorHandler;
import com.hg.swing.ReferencedActionListener;
import com.hg.swing.Resource;
import com.hg.swing.RowSetTableModel;
import com.hg.swing.SwingUtil;
import com.hg.util.HgException;
import com.hg.util.ValueConverter;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.table.TableColumn;

/**
 * 字段定义表格，每行一个字段：名称、类型及附加属性（序列、非空、主键）。
 * toSql()生成建表用的字段列表"(名称 类型 属性, ...)"。
 */
public class SequenceColumn extends JPanel {
	public JTable table;
	public RowSetTableModel model;

	public SequenceColumn() throws HgException {
		super(new BorderLayout());
		ArrayList fields = new ArrayList();
		fields.add(new Field("NAME"));
		fields.add(new Field("DATA_TYPE"));
		fields.addAll(extraFields());
		HashMap labels = new HashMap();
		labels.put("NAME", "名称");
		labels.put("DATA_TYPE", "类型");
		labels.putAll(extraLabels());

		model = new RowSetTableModel(new RowSet(fields));
		model.aliases = labels;
		table = new JTable(model);
		table.setRowHeight(20);
		// Column 1 is DATA_TYPE, because NAME and DATA_TYPE are always the first two fields.
		table.getColumnModel().getColumn(1).setCellEditor(new DefaultCellEditor(new DataTypeComboBox()));
		// 布尔属性用复选框编辑
		for (int i = 2; i < fields.size(); i++) {
			Field f = (Field) fields.get(i);
			// Only columns named NOTNULL or PRIMARY get check boxes. A subclass that leaves them
			// out of extraFields gets plain text cells for its other columns.
			if (f.name.equals("NOTNULL") || f.name.equals("PRIMARY")) {
				TableColumn column = table.getColumnModel().getColumn(i);
				column.setCellEditor(new DefaultCellEditor(new JCheckBox()));
				column.setCellRenderer(new CheckBoxCellRenderer());
			}
		}

		JToolBar toolBar = new JToolBar();
		toolBar.setRollover(true);
		toolBar.setFloatable(false);
		JButton addButton = new JButton(Resource.getIcon("new"));
		addButton.setToolTipText("增加字段");
		addButton.addActionListener(new ReferencedActionListener(this) {
			public void actionPerformed(ActionEvent e) {
				try {
					// handleTable runs before each change to the RowSet, as it does in buildList.
					SwingUtil.handleTable(table);
					model.rowSet.add();
				} catch (HgException ex) {
					ErrorHandler.showError(ex);
				}
				// updateUI runs even after an error, so the grid shows whatever state the RowSet
				// is left in.
				table.updateUI();
			}
		});
		toolBar.add(addButton);
		JButton deleteButton = new JButton(Resource.getIcon("delete"));
		deleteButton.setToolTipText("删除字段");
		deleteButton.addActionListener(new ReferencedActionListener(this) {
			public void actionPerformed(ActionEvent e) {
				SwingUtil.handleTable(table);
				int[] rows = table.getSelectedRows();
				try {
					// Rows are removed from the highest selected index down, so earlier removals
					// do not shift the indexes still to be removed; getSelectedRows returns them
					// in ascending order.
					for (int i = rows.length - 1; i >= 0; i--) {
						model.rowSet.remove(rows[i]);
					}
				} catch (HgException ex) {
					ErrorHandler.showError(ex);
				}
				table.clearSelection();
				table.updateUI();
			}
		});
		toolBar.add(deleteButton);
		add(toolBar, BorderLayout.NORTH);
		add(new JScrollPane(table), BorderLayout.CENTER);
	}

	/**
	 * 名称与类型之后的附加列
	 */
	protected ArrayList extraFields() {
		ArrayList l = new ArrayList();
		l.add(new Field("SEQUENCE"));
		l.add(new Field("NOTNULL"));
		l.add(new Field("PRIMARY"));
		return l;
	}

	/**
	 * 附加列的标题
	 */
	protected HashMap extraLabels() {
		HashMap h = new HashMap();
		h.put("SEQUENCE", "序列");
		h.put("NOTNULL", "非空");
		h.put("PRIMARY", "主键");
		return h;
	}

	/**
	 * 一个字段在类型之后的定义，如" SEQUENCE SQ NOT NULL"
	 */
	protected String rowSql(Row r) {
		StringBuffer sb = new StringBuffer();
		// A blank SEQUENCE cell adds nothing. For example, SEQUENCE SQ with NOTNULL checked yields
		// " SEQUENCE SQ NOT NULL". PRIMARY is not handled here but in buildList when keys are
		// requested.
		if (r.getString("SEQUENCE", "").length() > 0) {
			sb.append(" SEQUENCE ").append(r.getString("SEQUENCE", ""));
		}
		if (ValueConverter.toBooleanOrFalse(r.get("NOTNULL"))) {
			sb.append(" NOT NULL");
		}
		return sb.toString();
	}

	/**
	 * 字段列表，如"(ID BIGINT SEQUENCE SQ, NAME VARCHAR)"；没有字段时为空串
	 */
	public String toSql() throws HgException {
		// Leaves out PRIMARY KEY even for rows whose PRIMARY box is checked.
		return buildList(false);
	}

	/**
	 * 建表用的字段列表，主键列带PRIMARY KEY
	 */
	public String getConstraintSql() {
		try {
			// An error is shown to the user and turned into an empty string, so callers get no
			// column list rather than an exception.
			return buildList(true);
		} catch (HgException e) {
			ErrorHandler.showError(e);
			return "";
		}
	}

	private String buildList(boolean withKeys) throws HgException {
		SwingUtil.handleTable(table);
		RowSet rs = model.rowSet;
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < rs.size(); i++) {
			Row r = rs.get(i);
			String name = r.getString("NAME", "").trim();
			// Rows with a blank name are skipped entirely, so a freshly added empty row never
			// reaches the SQL.
			if (name.length() == 0) {
				continue;
			}
			// The first named column opens the parenthesis and later ones get a comma. For
			// example, rows (ID, BIGINT, sequence SQ) and (NAME, blank type) give "(ID BIGINT
			// SEQUENCE SQ, NAME VARCHAR)". With no named rows the buffer stays empty and the
			// result is "".
			sb.append(sb.length() == 0 ? "(" : ", ");
			String type = r.getString("DATA_TYPE", "").trim();
			// A blank type defaults to VARCHAR.
			sb.append(name).append(" ").append(type.length() > 0 ? type : "VARCHAR");
			sb.append(rowSql(r));
			if (withKeys && ValueConverter.toBooleanOrFalse(r.get("PRIMARY"))) {
				sb.append(" PRIMARY KEY");
			}
		}
		if (sb.length() > 0) {
			sb.append(")");
		}
		return sb.toString();
	}
}
