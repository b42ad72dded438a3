/*
 * Folder node under a grouped schema that lists the schema's tables. On expansion it queries the
 * schema type's table view and makes one RelationNode of table kind per row, ordered by table
 * name. Each of these belongs to the schema, not to the folder.
 */
package com.hg.swing.browser;

import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.swing.DbSession;
import com.hg.swing.tree.DatabaseTreeNode;
import com.hg.util.HgException;

import java.util.ArrayList;

/**
 * 表文件夹
 */

public class TablesFolder extends Node2 {
	public SchemaNode schema;
	
	/**
	 * 构造函数
	 * @param schema 服务器Schema模式
	 * @param app 应用程序窗口	
	 */
	public TablesFolder(SchemaNode schema, DbSession app) {
		this.name = "表";
		this.schema = schema;
		this.app = app;
		expandable = true;
	}
	
	/**
	 * 装载表子结点
	 * @return 子结点集合
	 * @throws HgException
	 */	
	public ArrayList loadChildren() throws HgException {
		// With dbType "TXT" and schema "S1" this runs select * from sys.v_TXT_table where
		// schema_name='S1' order by table_name.
		RowSet rs = app.query(
		"select * from sys.v_" + schema.dbType + "_table " + 
		"where schema_name='" + escape(schema.toString()) + "' order by table_name");
		ArrayList children = new ArrayList();
		for (int i = 0; i < rs.size(); i++) {
			Row r = rs.get(i);
			String name = r.getString("TABLE_NAME");
			// The parent schema is passed on, so the qualified name reads "S1.T" with no folder
			// part.
			DatabaseTreeNode n = new DatabaseTreeNode(new RelationNode(app, schema, RelationNode.KIND_TABLE, name));
			children.add(n);
		}
		return children;
	}
	
	private static String escape(String s) {
		// Doubles single quotes so the schema name fits inside the quoted literal.
		return s.replaceAll("'", "''");
	}
}
