/*
 * Tree node for one schema. Its panel lists the schema's tables from sys.v_table. Expanding it
 * yields view, sequence and procedure folders followed by one table editor per table. Every table
 * lookup binds userName as the schema_name parameter. addNew builds one TableDialog on first use
 * and reuses it, and revokeRole drops the row's table qualified by userName.
 */
package com.hg.hub;

import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.swing.DbSession;
import com.hg.util.HgException;

import java.util.ArrayList;

/**
 * 一个模式的节点，面板上是模式的表，子节点是视图、序列、存储过程和各个表
 */
public class SchemaNode extends BasePanel {
	/** 模式类型，如RAM、XML */
	public String schemaType;
	/** 文件模式的数据路径 */
	public String dataPath = "";

	private TableDialog tableDialog;

	public SchemaNode(String name, String type, DbSession conn) {
		super(conn, name, false);
		this.schemaType = type;
	}

	public RowSet queryRows() throws HgException {
		String sql = "select table_name, comment from sys.v_table where schema_name=?";
		// extraWhere is wrapped in parentheses so that an OR inside it cannot widen the
		// schema_name filter.
		if (extraWhere.length() > 0) {
			sql += " and (" + extraWhere + ")";
		}
		return connection.query(sql + " order by table_name", new Object[] { userName });
	}

	public ArrayList getChildren() throws HgException {
		ArrayList nodes = new ArrayList();
		nodes.add(new BrowserTreeNode(new ViewFolder(this, connection)));
		nodes.add(new BrowserTreeNode(new SequenceListPanel(this, connection)));
		nodes.add(new BrowserTreeNode(new ProcedureFolder(this, connection)));
		// Children are rebuilt from a fresh query on each call, in the same table order as the
		// panel, after the three fixed folders.
		RowSet rs = connection.query("select table_name from sys.v_table where schema_name=?"
				+ " order by table_name", new Object[] { userName });
		for (int i = 0; i < rs.size(); i++) {
			nodes.add(new BrowserTreeNode(new TableEditor(this, rs.get(i).getString("TABLE_NAME"), connection)));
		}
		return nodes;
	}

	/**
	 * 新建表
	 */
	protected void addNew() throws HgException {
		// The dialog is built once per node and kept, so later calls reuse it.
		if (tableDialog == null) {
			tableDialog = new TableDialog(this, connection);
		}
		tableDialog.showDialog();
	}

	protected void revokeRole(Row row) throws HgException {
		connection.execute("drop table " + userName + "." + row.getString("TABLE_NAME"));
	}
}
