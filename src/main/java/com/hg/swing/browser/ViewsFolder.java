/*
 * Folder node under a grouped schema that lists its views. On expansion it reads sys.v_view for
 * the schema name and makes one RelationNode of view kind per row, ordered by view name. Each of
 * these belongs to the schema, not to the folder.
 */
package com.hg.swing.browser;

import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.swing.DbSession;
import com.hg.swing.tree.DatabaseTreeNode;
import com.hg.util.HgException;

import java.util.ArrayList;

/**
 * 视图文件夹
 */

public class ViewsFolder extends Node2 {
	public SchemaNode schema;		

	/**
	 * 构造函数
	 * @param schema 服务器Schema模式
	 * @param app 应用程序窗口	
	 */
	public ViewsFolder(SchemaNode schema, DbSession app) {
		this.name = "视图";
		this.schema = schema;
		this.app = app;
		expandable = true;
	}
	
	/**
	 * 装载视图结点
	 * @return 视图结点集合
	 * @throws HgException
	 */	
	public ArrayList loadChildren() throws HgException {
		// Reads sys.v_view whatever the schema's dbType is; sql_str is fetched, but only VIEW_NAME
		// is used.
		RowSet rs = app.query(
		"select view_name, sql_str " + 
		"from sys.v_view where schema_name='" + escape(schema.toString()) + "' order by view_name");
		ArrayList children = new ArrayList();
		for (int i = 0; i < rs.size(); i++) {
			Row r = rs.get(i);
			String name = r.getString("VIEW_NAME");
			// KIND_VIEW makes loadFields read the columns from sys.v_view_column.
			DatabaseTreeNode n = new DatabaseTreeNode(new RelationNode(app, schema, RelationNode.KIND_VIEW, name));
			children.add(n);
		}
		return children;
	}
	
	private static String escape(String s) {
		// Doubles single quotes so the schema name fits inside the quoted literal.
		return s.replaceAll("'", "''");
	}
}
