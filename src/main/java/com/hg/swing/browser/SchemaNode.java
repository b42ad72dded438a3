/*
 * Schema node whose children depend on the display mode. Grouped mode gives two fixed folders,
 * Tables and Views, without a query. Flat mode queries the type's table view and lists the tables
 * directly, so views do not appear. dbType is the format name used to build system view names here
 * and in the folders and relation nodes below.
 */
package com.hg.swing.browser;

import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.swing.DbSession;
import com.hg.swing.tree.DatabaseTreeNode;
import com.hg.util.HgException;

import java.util.ArrayList;

/**
 * Schema结点
 */
public class SchemaNode extends Node2 {
	/**
	 * Format name, such as "TXT" or "SYS", spliced into names like sys.v_TXT_table.
	 */
	public String dbType;
	
	/**
	 * Replaced by the constructor's argument.
	 */
	protected int nodeType = TYPE_GROUPED;
	
	public static final int TYPE_FLAT = 1;
	
	public static final int TYPE_GROUPED = 2;
	
	/**
	 * 构造函数
	 * @param name Schema名称
	 * @param dbType 数据库类型
	 * @param type 结点类型
	 * @param app 窗口应用程序
	 */
	public SchemaNode(String name, String dbType, int type, DbSession app) {
		this.name = name;
		this.dbType = dbType;
		this.app = app;
		nodeType = type;
		expandable = true;
	}
	
	/**
	 * 取得所有子结点
	 * @return 子结点集合
	 * @throws HgException
	 */
	public ArrayList loadChildren() throws HgException {
		if (nodeType == TYPE_GROUPED) {
			ArrayList children = new ArrayList();
			children.add(new DatabaseTreeNode(new TablesFolder(this, app)));
			children.add(new DatabaseTreeNode(new ViewsFolder(this, app)));
			return children;
		} else {
			// With dbType "TXT" and name "S1" this runs select * from sys.v_TXT_table where
			// schema_name='S1' order by table_name.
			RowSet rs = app.query(
				"select * from sys.v_" + dbType + "_table " + 
				"where schema_name='" + escape(toString()) + "' order by table_name");
			ArrayList children = new ArrayList();
			for (int i = 0; i < rs.size(); i++) {
				Row r = rs.get(i);
				String name = r.getString("TABLE_NAME");
				DatabaseTreeNode n = new DatabaseTreeNode(new RelationNode(app, this, RelationNode.KIND_TABLE, name));
				children.add(n);
			}
			return children;
		}
	}
	
	/**
	 * Doubles single quotes so the schema name fits inside the quoted literal.
	 */
	private static String escape(String s) {
		return s.replaceAll("'", "''");
	}
}
