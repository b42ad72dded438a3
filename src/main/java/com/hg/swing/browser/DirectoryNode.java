/*
 * Directory node of a file browser. Each node keeps its own path ending in "/". On expansion it
 * lists the entries returned by dir(path). Rows of type DIR become DirectoryNode children and
 * every other row becomes a FileNode, both built under this path.
 */
package com.hg.swing.browser;

import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.swing.DbSession;
import com.hg.swing.tree.DatabaseTreeNode;
import com.hg.util.HgException;

import java.util.ArrayList;

/**
 * 资源管理器中的目录结点
 */

public class DirectoryNode extends Node2 {
	
	private String path;

	public DirectoryNode(String name, String parentPath, DbSession app) {
		this.name = name;
		// The root, with a null parent, gets "//". Its child "a" gets "//a/", and that child's
		// child "b" gets "//a/b/".
		if (parentPath != null) {
			path = parentPath + name + "/";
		} else {
			path = "//";
		}
		this.app = app;
		expandable = true;
	}

	/**
	 * 装载目录和文件结点
	 * @return 子结点集合
	 * @throws HgException
	 */
	public ArrayList loadChildren() throws HgException {
		RowSet rs = app.query("select * from dir('" + escape(path) + "') order by name");
		ArrayList children = new ArrayList();
		for (int i = 0; i < rs.size(); i++) {
			Row r = rs.get(i);
			// Any TYPE other than "DIR" is treated as a file.
			if (r.getString("TYPE").equals("DIR")) {
				children.add(new DatabaseTreeNode(new DirectoryNode(r.getString("NAME"), path, app)));
			} else {
				children.add(new DatabaseTreeNode(new FileNode(app, r.getString("NAME"), path)));				
			}
		}
		return children;
	}
	
	private static String escape(String s) {
		// Doubles each single quote, so a path such as it's becomes it''s inside the quoted SQL
		// literal.
		return s.replaceAll("'", "''");
	}
}
