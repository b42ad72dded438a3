/*
 * Panel listing databases from v_database in one of two roles. With dbName null it lists all
 * databases and supplies one child node per database; with dbName set it shows only that row.
 * addNew opens one reused DatabaseDialog, and revokeRole drops the database of the given row.
 */
package com.hg.hub;

import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.swing.DbSession;
import com.hg.util.HgException;

import java.util.ArrayList;

/**
 * 管理连接(数据库名为空)上的数据库列表，子节点是各个数据库；新建用DatabaseDialog，删除即drop database
 */
public class DatabaseFolder extends BasePanel {
	/** 数据库节点的名称，为null时是数据库列表 */
	private String dbName;

	private DatabaseDialog databaseDialog;

	public DatabaseFolder(DbSession conn) {
		super(conn, "数据库", false);
	}

	public RowSet queryRows() throws HgException {
		if (dbName != null) {
			return connection.query("select * from v_database where db_name=?", new Object[] { dbName });
		}
		// buildWhereClause is inserted directly between the view name and order by.
		return connection.query("select * from v_database" + buildWhereClause() + " order by db_name");
	}

	public ArrayList getChildren() throws HgException {
		RowSet rs = connection.query("select db_name from v_database order by db_name");
		ArrayList nodes = new ArrayList();
		for (int i = 0; i < rs.size(); i++) {
			DatabaseFolder db = new DatabaseFolder(connection);
			// userName and dbName both take the database name; expanded false makes
			// BrowserTreeNode report these children as leaves.
			db.userName = db.dbName = rs.get(i).getString("DB_NAME");
			db.expanded = false;
			nodes.add(new BrowserTreeNode(db));
		}
		return nodes;
	}

	protected void addNew() throws HgException {
		// Created on first use and reused afterwards.
		if (databaseDialog == null) {
			databaseDialog = new DatabaseDialog(connection, "");
		}
		databaseDialog.showDialog();
	}

	protected void revokeRole(Row row) throws HgException {
		connection.execute("drop database " + row.getString("DB_NAME"));
	}
}
