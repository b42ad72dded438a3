/*
 * Tree node for one data format, such as "BIN" or "XML", that expands into the schemas of that
 * format. loadChildren queries a per-format system view and wraps each schema name in a
 * SchemaNode. That node gets this format as its database type and the same nodeType, so the flat
 * or grouped display mode reaches the next level.
 */
package com.hg.swing.browser;

import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.swing.DbSession;
import com.hg.swing.tree.DatabaseTreeNode;
import com.hg.util.HgException;

import java.util.ArrayList;

/**
 * 数据库浏览器的数据库模式结点
 */

public class DatabaseModeNode extends Node2 {

	protected DbSession appContext;
	protected String format;
	protected int nodeType;
	
	public DatabaseModeNode(String format, int nodeType, DbSession appContext) {
		this.format = format;
		this.name = format + "模式";
		this.appContext = appContext;
		this.nodeType = nodeType;
		expandable = true;
	}
	
	/**
	 * 装载Schema模式子结点
	 * @return 子结点集合
	 * @throws HgException
	 */
	public ArrayList loadChildren() throws HgException {
		// The view name is built from the format: "TXT" queries sys.v_TXT_schema, and the order by
		// sets the order of the child nodes.
		RowSet rs = appContext.query(
			"select schema_name from sys.v_" + format + "_schema " + 
			"order by schema_name");
		ArrayList children = new ArrayList();
		for (int i = 0; i < rs.size(); i++) {
			Row r = rs.get(i);
			SchemaNode n = new SchemaNode(r.getString("SCHEMA_NAME"), format, nodeType, appContext);
			children.add(new DatabaseTreeNode(n));
		}
		return children;		
	}
}
