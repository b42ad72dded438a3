/*
 * Panel for one table, built as five tabs: data, columns, constraints, triggers and indexes. The
 * data tab comes from BasePanel and is queried through queryRows with the current where clause.
 * Row edits and deletes go through executeUpdate with a condition on every original column value.
 * The column tab lists columns read from an empty query, and its buttons run alter table
 * statements; afterwards the column list, data grid and constraint list are reloaded. Constraints
 * are gathered per type from the sys.dataset_* tables and changed in batches per owning table.
 */
package com.hg.hub;

import com.hg.data.DbTypes;
import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.swing.DbSession;
import com.hg.swing.ErrorHandler;
import com.hg.swing.ObjectAction;
import com.hg.swing.ReferencedActionListener;
import com.hg.swing.Resource;
import com.hg.swing.RowSetTableModel;
import com.hg.util.HgException;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JToolBar;

/**
 * 表的编辑面板：数据（浏览、修改、删除、新增记录）、字段（增加、删除、修改字段，主键、唯一、外键、检查约束，索引）、
 * 约束（删除、启用、禁用各类约束）、触发器和索引。约束类型：P主键，U唯一，C检查，F外键，R引用本表的外键。
 */
public class TableEditor extends BasePanel {
	public SchemaNode schema;
	public String tableName;
	/** 字段表格 */
	JTable columnTable;
	private JTable constraintTable;
	private JTabbedPane tabs;
	private TriggerPanel triggerPanel;
	private IndexPage indexPage;
	/** 表的字段(Field)列表 */
	private ArrayList columns;
	/**
	 * Built on the first add or copy and discarded when the columns change, so it is rebuilt with
	 * the new column list.
	 */
	private RecordDialog rowEditor;

	public TableEditor(SchemaNode schema, String tableName, DbSession conn) {
		super(conn, tableName, false);
		this.schema = schema;
		this.tableName = tableName;
		copyable = true;
		expanded = false;
	}

	public String getQualifiedName() {
		// Joins the schema node's string form and the table name; for example, PUBLIC and EMP give
		// PUBLIC.EMP.
		return schema + "." + tableName;
	}

	/**
	 * 当前查询条件，含where关键字，没有条件时为空串
	 */
	public String getWhereClause() {
		return buildWhereClause();
	}

	public RowSet queryRows() throws HgException {
		return connection.query("select * from " + getQualifiedName() + getWhereClause());
	}

	/**
	 * 表的面板：数据、字段、约束、触发器、索引五页
	 */
	public Component createPanel() throws HgException {
		tabs = new JTabbedPane();
		Component data;
		// A failure while building the data tab is reported and replaced by an empty panel, so the
		// other four tabs still appear.
		try {
			data = super.createPanel();
		} catch (Exception e) {
			ErrorHandler.showError(null, e);
			data = new JPanel();
		}
		tabs.addTab("数据", Resource.getIcon("data"), data);
		tabs.addTab("字段", Resource.getIcon("column"), buildColumnPanel());
		tabs.addTab("约束", Resource.getIcon("primary"), buildConstraintPanel());
		// The trigger and index pages are separate panels, tied to this table by setting tableName
		// before createPanel.
		triggerPanel = new TriggerPanel(schema, connection);
		triggerPanel.tableName = tableName;
		triggerPanel.displayMode = 1;
		tabs.addTab("触发器", Resource.getIcon("trigger"), triggerPanel.createPanel());
		indexPage = new IndexPage(schema, connection);
		indexPage.tableName = tableName;
		indexPage.level = 1;
		tabs.addTab("索引", Resource.getIcon("index"), indexPage.createPanel());
		// The whole tabbed pane, not just the data tab, is stored in cachedPanel.
		cachedPanel = tabs;
		return tabs;
	}

	private static void addButton(JComponent bar, String text, String icon, ActionListener listener) {
		JButton b = new JButton(text, Resource.getIcon(icon));
		b.addActionListener(listener);
		bar.add(b);
	}

	private JPanel buildColumnPanel() throws HgException {
		final TableEditor tableEditor = this;
		JPanel panel = new JPanel(new BorderLayout());
		JToolBar toolBar = new JToolBar();
		toolBar.setRollover(true);
		addButton(toolBar, "刷新", "refresh", new ReferencedActionListener(this) {
			public void actionPerformed(ActionEvent actionevent) {
				// Refresh reloads triggers, indexes and constraints first, then the columns and
				// the data.
				try {
					((TableEditor) target).loadTriggers();
					tableEditor.refreshColumnTable();
				} catch (HgException hgexception) {
					com.hg.swing.ErrorHandler.showError(hgexception);
				}
			}
		});
		addButton(toolBar, "增加字段", "new", new ReferencedActionListener(this) {
			public void actionPerformed(ActionEvent actionevent) {
				try {
					// The input is parsed as a column count. Non-numeric input is reported and the
					// count stays 0, so no dialog opens, but the column table is still refreshed.
					String s = JOptionPane
							.showInputDialog(null, "\u5b57\u6bb5\u6570\u91cf");
					if (s != null) {
						int i = 0;
						try {
							i = Integer.parseInt(s);
						} catch (Exception exception) {
							com.hg.swing.ErrorHandler.showError(exception);
						}
						if (i > 0)
							((TableEditor) target).addColumns(i);
						tableEditor.refreshColumnTable();
					}
				} catch (HgException hgexception) {
					com.hg.swing.ErrorHandler.showError(hgexception);
				}
			}
		});
		addButton(toolBar, "删除字段", "delete", new ReferencedActionListener(this) {
			public void actionPerformed(ActionEvent actionevent) {
				TableEditor tableeditor = (TableEditor) target;
				JTable jtable = tableeditor.columnTable;
				// Deletion needs at least one selected row and a confirmation; showConfirmDialog
				// returns 0 for the yes option.
				if (jtable.getSelectedRows().length > 0
						&& JOptionPane.showConfirmDialog(null,
								"\u786e\u5b9e\u8981\u5220\u9664\u5417?", "\u5220\u9664",
								0) == 0) {
					int ai[] = jtable.getSelectedRows();
					Row row = null;
					RowSet rowset = ((com.hg.swing.RowSetTableModel) jtable.getModel()).rowSet;
					// Each column is dropped by its own statement. A failure is reported and the
					// loop goes on with the rest, and the completion message appears afterwards.
					for (int i = 0; i < ai.length; i++) {
						try {
							row = rowset.get(ai[i]);
							tableeditor.dropColumn(row);
						} catch (HgException hgexception) {
							com.hg.swing.ErrorHandler.showError(hgexception);
						}
					}
					JOptionPane.showMessageDialog(null, "\u5220\u9664\u5b8c\u6210");
					tableEditor.refreshColumnTable();
				}
			}
		});
		addButton(toolBar, "修改字段", "format", new ReferencedActionListener(this) {
			public void actionPerformed(ActionEvent actionevent) {
				tableEditor.alterColumn();
			}
		});
		addButton(toolBar, "主键", "primary", new ReferencedActionListener(this) {
			public void actionPerformed(ActionEvent actionevent) {
				// Calls addKey with true, where the unique key button passes false.
				tableEditor.addKey(true);
			}
		});
		addButton(toolBar, "唯一", "index", new ReferencedActionListener(this) {
			public void actionPerformed(ActionEvent actionevent) {
				// Calls addKey with false, where the primary key button passes true.
				tableEditor.addKey(false);
			}
		});
		addButton(toolBar, "外键", "intable", new ReferencedActionListener(this) {
			public void actionPerformed(ActionEvent actionevent) {
				tableEditor.addForeignKey();
			}
		});
		addButton(toolBar, "检查", "query", new ReferencedActionListener(this) {
			public void actionPerformed(ActionEvent actionevent) {
				try {
					tableEditor.addCheckConstraint();
				} catch (Exception exception) {
					com.hg.swing.ErrorHandler.showError(exception);
				}
			}
		});
		addButton(toolBar, "创建索引", "index", new ReferencedActionListener(this) {
			public void actionPerformed(ActionEvent actionevent) {
				tableEditor.createIndex();
			}
		});
		panel.add(toolBar, BorderLayout.NORTH);
		// The model starts with an empty RowSet; loadColumns fills it and rebuilds the table
		// columns.
		RowSetTableModel model = new RowSetTableModel(new RowSet());
		model.editable = false;
		columnTable = new JTable(model);
		columnTable.setRowHeight(20);
		panel.add(new JScrollPane(columnTable), BorderLayout.CENTER);
		loadColumns();
		return panel;
	}

	private JPanel buildConstraintPanel() throws HgException {
		final TableEditor tableEditor = this;
		JPanel panel = new JPanel(new BorderLayout());
		// 每行一种操作（删除、启用、禁用），每列一类约束
		JPanel buttons = new JPanel(new GridLayout(3, 5));
		// GridLayout fills left to right, so adding five buttons per loop puts each operation on
		// its own row in this type order.
		String[] types = new String[] { "P", "U", "C", "F", "R" };
		String[] labels = new String[] { "主键", "唯一", "检查", "外键", "引用" };
		for (int i = 0; i < types.length; i++) {
			// type is copied into a final local because the anonymous listener can only capture
			// final variables.
			final String type = types[i];
			addButton(buttons, "删除" + labels[i], "delete", new ReferencedActionListener(this) {
				public void actionPerformed(ActionEvent actionevent) {
					tableEditor.dropConstraints(type);
				}
			});
		}
		for (int i = 0; i < types.length; i++) {
			final String type = types[i];
			addButton(buttons, "启用" + labels[i], "commit", new ReferencedActionListener(this) {
				public void actionPerformed(ActionEvent actionevent) {
					tableEditor.setConstraintEnabled(type, true);
				}
			});
		}
		for (int i = 0; i < types.length; i++) {
			final String type = types[i];
			addButton(buttons, "禁用" + labels[i], "cancel", new ReferencedActionListener(this) {
				public void actionPerformed(ActionEvent actionevent) {
					tableEditor.setConstraintEnabled(type, false);
				}
			});
		}
		panel.add(buttons, BorderLayout.NORTH);
		RowSetTableModel model = new RowSetTableModel(new RowSet());
		model.editable = false;
		constraintTable = new JTable(model);
		constraintTable.setRowHeight(20);
		panel.add(new JScrollPane(constraintTable), BorderLayout.CENTER);
		loadConstraints();
		return panel;
	}

	/**
	 * 数据页上的附加动作
	 */
	protected ArrayList extraActions() {
		final TableEditor tableEditor = this;
		ArrayList al = new ArrayList();
		al.add(new ObjectAction("批量删除", Resource.getIcon("batdel"), this) {
			public void actionPerformed(ActionEvent actionevent) {
				try {
					// Deletes every row matching the current where clause, or the whole table when
					// there is none. The data is queried again even if the user declines.
					if (JOptionPane
							.showConfirmDialog(null,
									"\u786e\u5b9e\u8981\u5220\u9664\u5417?",
									"\u6279\u91cf\u5220\u9664", 0) == 0)
						tableEditor.connection
								.execute(new StringBuffer().append("delete from ")
										.append(tableEditor.getQualifiedName())
										.append(tableEditor.getWhereClause()).toString());
					tableEditor.refreshData();
				} catch (HgException hgexception) {
					com.hg.swing.ErrorHandler.showError(hgexception);
				}
			}
		});
		al.add(new ObjectAction("显示数据", Resource.getIcon("data"), this) {
			public void actionPerformed(ActionEvent actionevent) {
				try {
					tableEditor.showDataPanel();
					tableEditor.refreshData();
				} catch (HgException hgexception) {
					com.hg.swing.ErrorHandler.showError(hgexception);
				}
			}
		});
		al.add(new ObjectAction("提交", Resource.getIcon("commit"), this) {
			public void actionPerformed(ActionEvent actionevent) {
				try {
					tableEditor.connection.execute(new StringBuffer().append("commit table ")
							.append(tableEditor.getQualifiedName()).toString());
					tableEditor.refreshData();
				} catch (HgException hgexception) {
					com.hg.swing.ErrorHandler.showError(hgexception);
				}
			}
		});
		al.add(new ObjectAction("回滚", Resource.getIcon("rollback"), this) {
			public void actionPerformed(ActionEvent actionevent) {
				try {
					tableEditor.connection.execute(new StringBuffer().append("rollback table ")
							.append(tableEditor.getQualifiedName()).toString());
					tableEditor.refreshData();
				} catch (HgException hgexception) {
					com.hg.swing.ErrorHandler.showError(hgexception);
				}
			}
		});
		al.add(new ObjectAction("重新加载", Resource.getIcon("refresh"), this) {
			public void actionPerformed(ActionEvent actionevent) {
				try {
					tableEditor.connection.execute(new StringBuffer().append("alter table ").append(
							tableEditor.getQualifiedName()).append(" reload")
							.toString());
					tableEditor.refreshData();
				} catch (HgException hgexception) {
					com.hg.swing.ErrorHandler.showError(hgexception);
				}
			}
		});
		al.add(new ObjectAction("查看原始数据", Resource.getIcon("primary"), this) {
			public void actionPerformed(ActionEvent actionevent) {
				try {
					String s = tableEditor.getQualifiedName();
					// The raw-data name appends $ to the qualified name, or puts it before a
					// trailing @; for example, PUBLIC.EMP becomes PUBLIC.EMP$ and PUBLIC.EMP@
					// becomes PUBLIC.EMP$@.
					if (s.endsWith("@"))
						s = s.substring(0, s.length() - 1) + "$@";
					else
						s = s + "$";
					com.hg.swing.TableDialog.showTable(tableEditor.connection.query("select * from " + s));
				} catch (HgException hgexception) {
					com.hg.swing.ErrorHandler.showError(hgexception);
				}
			}
		});
		return al;
	}

	/**
	 * 显示数据页
	 */
	public void showDataPanel() {
		tabs.setSelectedIndex(0);
	}

	/**
	 * 按当前条件重新查询数据
	 */
	public void refreshData() throws HgException {
		// The new RowSet replaces the model's directly and updateUI redraws the grid. The grid
		// columns are not rebuilt here; refreshColumnTable does that after calling this.
		RowSet rs = queryRows();
		((RowSetTableModel) dataTable.getModel()).rowSet = rs;
		statusLabel.setText(new StringBuffer("查询到").append(rs.size()).append("条").toString());
		dataTable.updateUI();
	}

	/**
	 * 从表的字段定义重新读入字段列表
	 */
	private void loadColumns() throws HgException {
		// The always-false condition 1=2 returns no rows but still yields the table's field
		// definitions.
		columns = connection.query("select * from " + getQualifiedName() + " where 1=2").cloneFields();
		ArrayList fields = new ArrayList();
		fields.add(new Field("NAME"));
		fields.add(new Field("DATA_TYPE"));
		RowSet rs = new RowSet(fields);
		for (int i = 0; i < columns.size(); i++) {
			Field f = (Field) columns.get(i);
			Row r = rs.add();
			r.set("NAME", f.name);
			// DbTypes.getTypeStr turns each field's numeric type into its display name.
			r.set("DATA_TYPE", DbTypes.getTypeStr(f.type));
		}
		RowSetTableModel model = (RowSetTableModel) columnTable.getModel();
		model.rowSet = rs;
		model.aliases = new java.util.HashMap();
		model.aliases.put("NAME", "名称");
		model.aliases.put("DATA_TYPE", "类型");
		// The same model object is set again, which does not rebuild the columns by itself, so
		// createDefaultColumnsFromModel is called explicitly.
		columnTable.setModel(model);
		columnTable.createDefaultColumnsFromModel();
		columnTable.updateUI();
	}

	/**
	 * 刷新字段表格，数据页的表格与查询对话框随之改用新的字段
	 */
	public void refreshColumnTable() {
		try {
			loadColumns();
			// The row editor and query dialog are dropped so they are rebuilt with the new columns
			// on next use.
			rowEditor = null;
			queryDialog = null;
			refreshData();
			// Rebuilding the data grid's columns after the new query picks up added or removed
			// columns.
			dataTable.createDefaultColumnsFromModel();
		} catch (HgException e) {
			ErrorHandler.showError(e);
		}
	}

	/**
	 * 重新读入触发器、索引和约束列表
	 */
	public void loadTriggers() throws HgException {
		((RowSetTableModel) triggerPanel.dataTable.getModel()).rowSet = triggerPanel.queryRows();
		triggerPanel.dataTable.updateUI();
		((RowSetTableModel) indexPage.dataTable.getModel()).rowSet = indexPage.queryRows();
		indexPage.dataTable.updateUI();
		loadConstraints();
	}

	/**
	 * 本表的约束列表：名称、类型(P、U、C、F、R)、所在的表和启用状态
	 */
	private void loadConstraints() throws HgException {
		ArrayList fields = new ArrayList();
		fields.add(new Field("CONSTRAINT_NAME"));
		fields.add(new Field("CONSTRAINT_TYPE"));
		fields.add(new Field("TABLE_NAME"));
		fields.add(new Field("ENABLED"));
		RowSet list = new RowSet(fields);
		String[] types = new String[] { "P", "U", "C", "F", "R" };
		for (int t = 0; t < types.length; t++) {
			RowSet rs = queryConstraints(types[t]);
			for (int i = 0; i < rs.size(); i++) {
				Row r = list.add();
				// Each type is queried separately and its letter stored with the row, since the
				// queries return no type column.
				r.set("CONSTRAINT_NAME", rs.get(i).get("F_NAME"));
				r.set("CONSTRAINT_TYPE", types[t]);
				r.set("TABLE_NAME", rs.get(i).get("TABLE_NAME"));
				r.set("ENABLED", rs.get(i).get("F_ENABLE"));
			}
		}
		RowSetTableModel model = (RowSetTableModel) constraintTable.getModel();
		model.rowSet = list;
		model.aliases = new java.util.HashMap();
		model.aliases.put("CONSTRAINT_NAME", "名称");
		model.aliases.put("CONSTRAINT_TYPE", "类型");
		model.aliases.put("TABLE_NAME", "表");
		model.aliases.put("ENABLED", "启用");
		constraintTable.createDefaultColumnsFromModel();
		constraintTable.updateUI();
	}

	/**
	 * 某类约束，字段F_NAME、F_ENABLE和约束所在的表(SCHEMA_NAME、TABLE_NAME)；R类为其它表引用本表的外键
	 */
	private RowSet queryConstraints(String type) throws HgException {
		// The same two parameters serve every type. For F they match the owning side and for R the
		// referenced side, so R lists other tables' keys that point at this table.
		Object[] params = new Object[] { schema.toString(), tableName };
		if (type.equals("F")) {
			return connection.query("select f_name, f_enable, f_cds_name as schema_name, f_cset_name as table_name"
					+ " from sys.dataset_fk where f_cds_name=? and f_cset_name=?", params);
		} else if (type.equals("R")) {
			return connection.query("select f_name, f_enable, f_cds_name as schema_name, f_cset_name as table_name"
					+ " from sys.dataset_fk where f_pds_name=? and f_pset_name=?", params);
		}
		// P reads dataset_pk, U reads dataset_uk, and any other type here (C) reads dataset_check.
		// All are aliased to schema_name and table_name so callers read the same names.
		String table = type.equals("P") ? "dataset_pk" : type.equals("U") ? "dataset_uk" : "dataset_check";
		return connection.query("select f_name, f_enable, f_ds_name as schema_name, f_set_name as table_name from sys."
				+ table + " where f_ds_name=? and f_set_name=?", params);
	}

	/**
	 * 对某类约束执行alter table ... action constraint 名称列表，按约束所在的表分别执行
	 */
	private void alterConstraints(String type, String action) throws HgException {
		RowSet rs = queryConstraints(type);
		if (rs.size() == 0) {
			JOptionPane.showMessageDialog(null, "没有这类约束");
			return;
		}
		// Constraints are grouped by owning table because R constraints belong to other tables,
		// and one statement is issued per table. For example, R rows A.X fk1, A.X fk2 and B.Y fk3
		// give "alter table A.X drop constraint fk1,fk2" and "alter table B.Y drop constraint
		// fk3".
		ArrayList tables = new ArrayList();
		for (int i = 0; i < rs.size(); i++) {
			String t = rs.get(i).getString("SCHEMA_NAME") + "." + rs.get(i).getString("TABLE_NAME");
			// tables keeps the first-seen order without duplicates.
			if (!tables.contains(t)) {
				tables.add(t);
			}
		}
		for (int j = 0; j < tables.size(); j++) {
			StringBuffer names = new StringBuffer();
			for (int i = 0; i < rs.size(); i++) {
				Row r = rs.get(i);
				if (tables.get(j).equals(r.getString("SCHEMA_NAME") + "." + r.getString("TABLE_NAME"))) {
					names.append(names.length() > 0 ? "," : "").append(r.getString("F_NAME"));
				}
			}
			connection.execute("alter table " + tables.get(j) + " " + action + " constraint " + names);
		}
	}

	/**
	 * 删除某类约束
	 */
	public void dropConstraints(String type) {
		try {
			// Only dropping asks for confirmation; enabling and disabling run directly.
			if (JOptionPane.showConfirmDialog(null, "确实要删除吗?", "删除约束", JOptionPane.YES_NO_OPTION) == 0) {
				alterConstraints(type, "drop");
				loadConstraints();
			}
		} catch (HgException e) {
			ErrorHandler.showError(e);
		}
	}

	/**
	 * 启用或禁用某类约束
	 */
	public void setConstraintEnabled(String type, boolean enabled) {
		try {
			alterConstraints(type, enabled ? "enable" : "disable");
			loadConstraints();
		} catch (HgException e) {
			ErrorHandler.showError(e);
		}
	}

	/**
	 * 逐个打开增加字段对话框n次，取消时停止；JDBC模式的字段带表达式
	 */
	public void addColumns(int n) throws HgException {
		AddColumnPage page;
		// A JDBC schema gets the JdbcTableScript page and any other type the plain AddColumnPage.
		// One page object is reused for all n dialogs.
		if ("JDBC".equals(schema.schemaType)) {
			page = new JdbcTableScript(schema.toString(), tableName, connection);
		} else {
			page = new AddColumnPage(schema.toString(), tableName, connection);
		}
		for (int i = 0; i < n; i++) {
			page.showDialog();
			// Cancelling any dialog skips the remaining ones; the columns are reloaded either way.
			if (!page.confirmed) {
				break;
			}
		}
		loadColumns();
	}

	/**
	 * 删除字段表格中一行所对应的字段
	 */
	public void dropColumn(Row row) throws HgException {
		connection.execute("alter table " + getQualifiedName() + " drop " + row.getString("NAME"));
	}

	/**
	 * 选中字段的定义（名称 类型），不选时为null
	 */
	private Row selectedColumn() throws HgException {
		// Only the lead selection is used. With nothing selected the user is told and null is
		// returned, and every caller checks for it.
		int i = columnTable.getSelectedRow();
		if (i < 0) {
			JOptionPane.showMessageDialog(null, "请选择字段");
			return null;
		}
		return ((RowSetTableModel) columnTable.getModel()).rowSet.get(i);
	}

	/**
	 * 以新定义修改选中的字段：alter table 表 modify 原名 to 新定义
	 */
	private void modifyColumn(Row col, String def) throws HgException {
		// The column is addressed by its current name and replaced by the full new definition.
		// Afterwards columns, data and constraints are all reloaded, since a key or check may have
		// been added.
		connection.execute("alter table " + getQualifiedName() + " modify " + col.getString("NAME") + " to " + def);
		refreshColumnTable();
		loadConstraints();
	}

	/**
	 * 修改选中的字段，输入新定义，如"NAME VARCHAR NOT NULL"
	 */
	public void alterColumn() {
		try {
			Row col = selectedColumn();
			if (col != null) {
				String def = JOptionPane.showInputDialog(null, "字段定义",
						col.getString("NAME") + " " + col.getString("DATA_TYPE"));
				if (def != null && def.trim().length() > 0) {
					modifyColumn(col, def.trim());
				}
			}
		} catch (HgException e) {
			ErrorHandler.showError(e);
		}
	}

	/**
	 * 给选中的字段加主键或唯一约束
	 */
	public void addKey(boolean primary) {
		try {
			Row col = selectedColumn();
			if (col != null) {
				// Rebuilds the definition from the name and displayed type; for example, ID BIGINT
				// becomes ID BIGINT PRIMARY KEY or ID BIGINT UNIQUE.
				modifyColumn(col, col.getString("NAME") + " " + col.getString("DATA_TYPE")
						+ (primary ? " PRIMARY KEY" : " UNIQUE"));
			}
		} catch (HgException e) {
			ErrorHandler.showError(e);
		}
	}

	/**
	 * 给选中的字段加外键，输入被引用的表与字段，如"PUBLIC.DEPT(ID)"
	 */
	public void addForeignKey() {
		try {
			Row col = selectedColumn();
			if (col != null) {
				String ref = JOptionPane.showInputDialog(null, "引用的表(字段)", schema + ".");
				if (ref != null && ref.trim().length() > 0) {
					// For example, column DEPT_ID with input PUBLIC.DEPT(ID) becomes "DEPT_ID
					// <type> REFERENCES PUBLIC.DEPT(ID)".
					modifyColumn(col, col.getString("NAME") + " " + col.getString("DATA_TYPE") + " REFERENCES "
							+ ref.trim());
				}
			}
		} catch (HgException e) {
			ErrorHandler.showError(e);
		}
	}

	/**
	 * 给选中的字段加检查约束，输入条件，如"AGE > 0"
	 */
	public void addCheckConstraint() throws HgException {
		// Unlike the other key methods, this one lets HgException propagate, and its button
		// handler reports it.
		Row col = selectedColumn();
		if (col != null) {
			String cond = JOptionPane.showInputDialog(null, "检查条件", col.getString("NAME") + " ");
			if (cond != null && cond.trim().length() > 0) {
				modifyColumn(col, col.getString("NAME") + " " + col.getString("DATA_TYPE") + " CHECK(" + cond.trim()
						+ ")");
			}
		}
	}

	/**
	 * 以选中的字段创建索引
	 */
	public void createIndex() {
		int[] rows = columnTable.getSelectedRows();
		if (rows.length == 0) {
			JOptionPane.showMessageDialog(null, "请选择字段");
			return;
		}
		try {
			RowSet rs = ((RowSetTableModel) columnTable.getModel()).rowSet;
			StringBuffer cols = new StringBuffer();
			for (int i = 0; i < rows.length; i++) {
				// Selected column names are joined with commas, and the default index name swaps
				// commas for underscores; for example, EMP with A and B gives INX_EMP_A_B.
				cols.append(i > 0 ? "," : "").append(rs.get(rows[i]).getString("NAME"));
			}
			String indexName = JOptionPane.showInputDialog(null, "索引名称",
					"INX_" + tableName + "_" + cols.toString().replace(',', '_'));
			if (indexName != null) {
				connection.execute("create index " + schema + "." + indexName + " on " + tableName + "(" + cols + ")");
				// loadTriggers also reloads the index page, so the new index shows there.
				loadTriggers();
			}
		} catch (HgException e) {
			ErrorHandler.showError(e);
		}
	}

	/**
	 * 查询对话框的字段
	 */
	public ArrayList getRowActions() throws HgException {
		// Loads the column list on first use if the column tab has not been built yet.
		if (columns == null) {
			loadColumns();
		}
		return columns;
	}

	private RecordDialog ensureRowEditor() throws HgException {
		if (rowEditor == null) {
			rowEditor = new RecordDialog(schema.toString(), tableName, getRowActions(), connection);
		}
		return rowEditor;
	}

	/**
	 * 新增记录
	 */
	protected void addNew() throws HgException {
		ensureRowEditor().openForAdd();
	}

	/**
	 * 以一行记录为初值新增记录
	 */
	protected void copyRow(Row row) throws HgException {
		ensureRowEditor().openForCopy(row);
	}

	/**
	 * 删除一行记录，以该行各字段原值为条件
	 */
	protected void revokeRole(Row row) throws HgException {
		ArrayList params = new ArrayList();
		// The condition covers every column of the row, using the values it had when read.
		String where = rowCondition(row, params);
		executeUpdate("delete from " + getQualifiedName() + " where " + where, params);
	}

	/**
	 * 表格中修改的值写回表中，以该行各字段原值为条件
	 */
	public void setFieldValue(Row row, Field col, Object value) throws HgException {
		ArrayList params = new ArrayList();
		// The new value must be the first parameter because the set clause's placeholder comes
		// before those of the where clause.
		params.add(value);
		String where = rowCondition(row, params);
		// For example, changing NAME in row (ID 1, NAME null) gives "update T set NAME = ? where
		// ID = ? and NAME is null" with parameters [new value, 1].
		executeUpdate("update " + getQualifiedName() + " set " + col.getShortName() + " = ? where " + where, params);
	}

	/**
	 * 行各字段原值组成的条件，值作为参数加入params，空值为is null
	 */
	private static String rowCondition(Row row, ArrayList params) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < row.fieldSize(); i++) {
			String name = row.fieldAt(i).getShortName();
			if (i > 0) {
				sb.append(" and ");
			}
			Object v = row.get(i);
			// A null becomes "is null" and adds no parameter, because "= ?" never matches null in
			// SQL. params therefore holds only the non-null values, in field order.
			if (v == null) {
				sb.append(name).append(" is null");
			} else {
				sb.append(name).append(" = ?");
				params.add(v);
			}
		}
		return sb.toString();
	}

	private void executeUpdate(String sql, ArrayList params) throws HgException {
		PreparedStatement st = null;
		try {
			// The statement is prepared on the session's underlying JDBC connection, and
			// parameters are bound with setObject from index 1.
			st = connection.getConnection().prepareStatement(sql);
			for (int i = 0; i < params.size(); i++) {
				st.setObject(i + 1, params.get(i));
			}
			st.executeUpdate();
		} catch (SQLException e) {
			throw new HgException(e.getMessage(), e);
		} finally {
			// The statement is always closed, and a failure while closing is ignored so it cannot
			// replace the original error.
			try {
				if (st != null) {
					st.close();
				}
			} catch (SQLException e) {
			}
		}
	}
}
