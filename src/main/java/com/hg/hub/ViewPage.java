/*
 * Shows a database view as tabs: rows from the base panel, the view's columns with editable
 * comments and an index button, then its triggers and indexes. It builds SQL strings for selecting
 * rows, deleting matching rows, updating a cell, commenting a column and creating an index. Column
 * metadata is cached in columns, and record dialogs for adding, copying and batch editing are
 * created on first use. createPanel must run before createIndex, reloadIndexes or refreshData,
 * because they use the table, count label and index page it builds.
 */
package com.hg.hub;

import com.hg.appdb.XmlAttrField;
import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.sql.ExprUtil;
import com.hg.swing.DbSession;
import com.hg.swing.ErrorHandler;
import com.hg.swing.EtchedLabel;
import com.hg.swing.ObjectAction;
import com.hg.swing.ReferencedActionListener;
import com.hg.swing.Resource;
import com.hg.swing.RowSetTableModel;
import com.hg.util.Base64Codec;
import com.hg.util.HgException;
import com.hg.util.RowConditionBuilder;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JToolBar;

public class ViewPage extends BasePanel {

	/**
	 * Owning schema. Its userName qualifies names in SQL, while its string form is used in queries
	 * and in metadata filters.
	 */
	public SchemaNode schema;

	protected JTable viewTable;

	private IndexPage indexPanel;

	/**
	 * Row count shown under the columns table. buildColumnPanel sets it and refreshData updates
	 * it.
	 */
	EtchedLabel countLabel;

	/**
	 * Batch-edit dialog, created once by ensureBatchUpdater.
	 */
	private RecordDialog batchUpdater;

	/**
	 * Cached column fields for the view. loadColumns fills it.
	 */
	private ArrayList columns;

	/**
	 * Add and copy dialog, created once by ensureRowEditor.
	 */
	private RecordDialog rowEditor;

	/**
	 * Only stores state. The UI is built later in createPanel.
	 */
	public ViewPage(SchemaNode schema, String name, DbSession connection) {
		this.schema = schema;
		this.userName = name;
		this.connection = connection;
	}

	private JPanel buildColumnPanel() throws HgException {
		JPanel result = new JPanel(new BorderLayout());
		JToolBar toolBar = new JToolBar();
		toolBar.setRollover(true);
		result.add(toolBar, BorderLayout.NORTH);
		JButton button = new JButton(Resource.getIcon("index"));
		button.setToolTipText("创建索引");
		button.addActionListener(new ReferencedActionListener(this) {
			public void actionPerformed(ActionEvent e) {
				createIndex();
			}
		});
		toolBar.add(button);

		RowSet rows = this.queryColumnRows();
		RowSetTableModel model = new RowSetTableModel(rows);
		// Comments on V_VIEW_COLUMN's own columns, keyed by column name, are set as the model's
		// aliases.
		RowSet cmts = this.connection.query("select column_name, column_comment from sys.v_dic_column "
				+ "where schema_name='SYS' and table_name='V_VIEW_COLUMN'");
		HashMap cs = new HashMap();
		for (int i = 0; i < cmts.size(); i++) {
			Row r = cmts.get(i);
			cs.put(r.getString("COLUMN_NAME"), r.getString("COLUMN_COMMENT"));
		}
		model.aliases = cs;
		model.editable = true;
		// Indexes follow the column order of queryColumnRows (name, type, type name), so only the
		// comment column can be edited.
		model.noEditColumns = new int[] { 0, 1, 2 };
		model.saveHandler = new EmptyCellListener() {

			public void setFieldValue(Row row, Field field, Object newValue) throws HgException {
				// Edits to any other field issue no SQL.
				if (field.name.equals("COMMENT")) {
					StringBuffer sql = new StringBuffer("comment on view_column ");
					sql.append(schema.userName).append(".");
					sql.append(userName).append(".");
					sql.append(row.get("COLUMN_NAME")).append(" is ");
					sql.append(ExprUtil.quote(newValue.toString()));
					connection.execute(sql.toString());
				}
			}

		};
		viewTable = new JTable(model);
		viewTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		viewTable.setRowHeight(20);
		result.add(new JScrollPane(viewTable), BorderLayout.CENTER);

		this.countLabel = new EtchedLabel("查询到" + rows.size() + "条");
		result.add(this.countLabel, BorderLayout.SOUTH);
		return result;
	}

	private Component buildIndexPanel() throws HgException {
		this.indexPanel = new IndexPage(schema, this.connection);
		this.indexPanel.tableName = this.userName;
		this.indexPanel.level = 1;
		return this.indexPanel.createPanel();
	}

	protected void reloadIndexes() {
		this.indexPanel.refreshTable();
	}

	protected void createIndex() {
		JTable table = this.viewTable;
		// At least one column row must be selected; otherwise the user is asked to choose fields.
		if (table.getSelectedRows().length > 0) {
			int[] rows = table.getSelectedRows();
			RowSet rs = ((RowSetTableModel) table.getModel()).rowSet;
			StringBuffer cols = new StringBuffer();
			for (int i = 0; i < rows.length; i++) {
				if (i > 0) {
					cols.append(",");
				}
				// If one row cannot be read, the error is shown and the loop goes on, so that
				// column is left out of the list.
				try {
					Row row = rs.get(rows[i]);
					cols.append(row.get("COLUMN_NAME"));
				} catch (HgException e) {
					ErrorHandler.showError(e);
				}
			}

			String indexName = null;
			// The default name is INX_ plus the view name, then the comma-joined column list
			// passed through replace with "," and "_".
			indexName = JOptionPane.showInputDialog(null, "索引名称",
					"INX_" + this.userName + "_" + Base64Codec.replace(cols.toString(), ",", "_"));
			// A null result means the dialog was cancelled, and nothing is executed.
			if (indexName != null) {
				StringBuffer sql = new StringBuffer("create index ");
				// Only the index name gets the schema prefix; the view name is used as is.
				sql.append(this.schema.userName).append(".").append(indexName);
				sql.append(" on ").append(this.userName);
				sql.append("(");
				sql.append(cols.toString());
				sql.append(")");
				try {
					this.connection.execute(sql.toString());
					// Refreshes the index tab so the new index appears.
					this.reloadIndexes();
				} catch (HgException e) {
					ErrorHandler.showError(e);
				}
			}
		} else {
			JOptionPane.showMessageDialog(null, "请选择字段");
		}
	}

	protected ArrayList extraActions() {
		ArrayList result = new ArrayList();
		result.add(new ObjectAction("批量删除", Resource.getIcon("batdel"), this) {
			public void actionPerformed(ActionEvent e) {
				try {
					if (JOptionPane.showConfirmDialog(null, "确实要删除吗?", "批量删除",
							JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
						// Deletes every row of the view that matches the current where clause from
						// buildWhereClause.
						connection
								.execute("delete from " + getQualifiedName() + buildWhereClause());
					}
					// Runs whether or not the user confirmed.
					refreshTable();
				} catch (HgException e1) {
					ErrorHandler.showError(e1);
				}
			}
		});
		result.add(new ObjectAction("批量修改", Resource.getIcon("batedit"), this) {
			public void actionPerformed(ActionEvent e) {
				try {
					batchUpdate();
					refreshTable();
				} catch (HgException e1) {
					ErrorHandler.showError(e1);
				}
			}
		});
		result.add(new ObjectAction("查看原始数据", Resource.getIcon("primary"), this) {
			public void actionPerformed(ActionEvent e) {
				try {
					// Reads the object named by the qualified view name with a trailing $ and
					// shows all its rows in a table dialog.
					String name = getQualifiedName() + "$";
					RowSet data = connection.query("select * from " + name);
					com.hg.swing.TableDialog.showTable(data);
				} catch (HgException e1) {
					ErrorHandler.showError(e1);
				}
			}
		});

		return result;
	}

	private void ensureBatchUpdater() throws HgException {
		if (this.batchUpdater == null) {
			// Columns are reloaded only before the first creation. The dialog keeps the list it
			// was given.
			this.ensureColumns();
			this.batchUpdater = new RecordDialog(this.schema.userName, this.userName,
					this.columns, this.connection, true);
		}
	}

	protected void batchUpdate() throws HgException {
		this.ensureBatchUpdater();
		// The where clause is reset on every call, so the batch edit targets the rows of the
		// current filter.
		this.batchUpdater.whereClause = this.buildWhereClause();
		this.batchUpdater.showBatchEditor();
	}

	private Component buildTriggerPanel() throws HgException {
		TriggerPanel panel = new TriggerPanel(this.schema, this.connection);
		panel.tableName = this.userName;
		panel.displayMode = 1;
		return panel.createPanel();
	}

	public Component createPanel() throws HgException {
		JTabbedPane tabs = new JTabbedPane();
		Component c;
		try {
			// If the base panel fails, the error is shown and an empty panel stands in for the
			// data tab. Later tab builders still throw to the caller.
			c = super.createPanel();
			this.dataTable.addMouseListener(new MouseListener() {

				public void mouseClicked(MouseEvent e) {
					if (e.getClickCount() == 1) {
						// 单击进行打开的操作
						try {
							Object ov = dataTable.getValueAt(dataTable.getSelectedRow(), dataTable
									.getSelectedColumn());
							// Any exception here, such as a non-text cell or no selection, is
							// silently ignored.
							String val = (String) ov;
							if (val != null
									&& (val.toLowerCase().startsWith("http://") || val
											.toLowerCase().startsWith("ftp://"))) {
								// open the link with the system's default handler, without going through a shell
								Desktop.getDesktop().browse(new URI(val));
							}
						} catch (Exception ex) {

						}
					}
				}

				public void mousePressed(MouseEvent e) {
				}

				public void mouseReleased(MouseEvent e) {
				}

				public void mouseEntered(MouseEvent e) {
				}

				public void mouseExited(MouseEvent e) {
				}

			});
		} catch (Exception e) {
			ErrorHandler.showError(null, e);
			c = new JPanel();
		}
		tabs.addTab("数据", Resource.getIcon("data"), c);
		tabs.addTab("字段", Resource.getIcon("column"), buildColumnPanel());

		tabs.addTab("触发器", Resource.getIcon("trigger"), buildTriggerPanel());
		tabs.addTab("索引", Resource.getIcon("index"), this.buildIndexPanel());

		return tabs;
	}

	public RowSet queryRows() throws HgException {
		StringBuffer sql = new StringBuffer("select * from ");
		sql.append(this.schema).append(".").append(this.userName);
		// Filters with extraWhere only when it is non-empty.
		if (extraWhere.length() > 0) {
			sql.append(" where ").append(extraWhere);
		}
		return this.connection.query(sql.toString());
	}

	/**
	 * Deletes the row(s) matching every short-named field value of the given row.
	 */
	public void revokeRole(Row row) throws HgException {
		StringBuffer sql = new StringBuffer("delete from ");
		sql.append(schema).append(".").append(userName);
		sql.append(" where ");
		sql.append(RowConditionBuilder.toConditionWithShortNames(row, true));
		this.connection.execute(sql.toString());
	}

	public void setFieldValue(Row row, Field field, Object newValue) throws HgException {
		String name = field.getShortName();
		StringBuffer sql = new StringBuffer("update ");
		sql.append(schema).append(".").append(userName);
		sql.append(" set ").append(name);
		// Single quotes are doubled and the value is quoted, so O'Brien becomes 'O''Brien'.
		// String.valueOf turns null into the text null.
		sql.append(" = '").append(String.valueOf(newValue).replace("'", "''")).append("'");
		sql.append(" where ");

		sql.append(RowConditionBuilder.toConditionWithShortNames(row, true));

		this.connection.execute(sql.toString());
	}

	public void loadColumns(boolean forceReload) throws HgException {
		// Queries only when nothing is cached or a reload is forced.
		if (this.columns == null || forceReload) {
			this.columns = new ArrayList();
			String sql = "select * from sys.v_view_column where schema_name="
					+ ExprUtil.quote(String.valueOf(this.schema)) + " and view_name="
					+ ExprUtil.quote(this.userName);
			RowSet rows = this.connection.query(sql);
			for (int i = 0; i < rows.size(); i++) {
				Row row = rows.get(i);
				// XML-type schemas get XmlAttrField entries; all others get plain Field entries.
				if (this.schema.schemaType.equals("XML")) {
					this.columns.add(new XmlAttrField(row.getString("COLUMN_NAME"), row
							.getInt("DATA_TYPE")));
				} else {
					this.columns.add(new Field(row.getString("COLUMN_NAME"), row.getInt("DATA_TYPE")));
				}
			}
		}
	}

	public void ensureColumns() throws HgException {
		// Always forces a reload, so each call queries the database again.
		this.loadColumns(true);
	}

	public ArrayList getChildren() throws HgException {
		ArrayList nodes = new ArrayList();
		// Reloads the columns and wraps each one in a ColumnNode tree node.
		this.loadColumns(true);
		for (int i = 0; i < this.columns.size(); i++) {
			Field col = (Field) this.columns.get(i);
			nodes.add(new BrowserTreeNode(new ColumnNode(col.name, col.type, this.connection)));
		}
		return nodes;
	}

	protected void addNew() throws HgException {
		this.ensureRowEditor();
		this.rowEditor.openForAdd();
	}

	/**
	 * 确认行编辑对话框
	 * 
	 * @throws HgException
	 */
	private void ensureRowEditor() throws HgException {
		// Created once. Later column reloads assign a new list, so the editor keeps the list it
		// was built with.
		if (this.rowEditor == null) {
			this.ensureColumns();
			this.rowEditor = new RecordDialog(this.schema.userName, this.userName, this.columns,
					this.connection);
		}
	}

	protected void copyRow(Row row) throws HgException {
		this.ensureRowEditor();
		this.rowEditor.openForCopy(row);
	}

	public ArrayList getColumns() throws HgException {
		this.ensureColumns();
		return this.columns;
	}

	/**
	 * Refreshes the columns tab, not the data tab. updateUI runs even if the query fails.
	 */
	public void refreshData() {
		try {
			RowSet rows = this.queryColumnRows();
			((RowSetTableModel) this.viewTable.getModel()).rowSet = rows;
			this.countLabel.setText("查询到" + rows.size() + "条");
		} catch (HgException e) {
			ErrorHandler.showError(null, e);
		}
		this.viewTable.updateUI();
	}

	/**
	 * The select order defines the column indexes that noEditColumns relies on.
	 */
	private RowSet queryColumnRows() throws HgException {
		return this.connection.query("select column_name,data_type,data_type_name,comment from sys.v_view_column"
				+ " where schema_name=" + ExprUtil.quote(String.valueOf(this.schema))
				+ " and view_name=" + ExprUtil.quote(this.userName));
	}

	/**
	 * Joins the schema's userName and the view name, for example S.V.
	 */
	protected String getQualifiedName() {
		return this.schema.userName + "." + userName;
	}
}
