/*
 * Treats one file as a view-like relation with no schema. Its qualified name is the full file
 * path, and its fields come from the dir_fields table function instead of the system column views.
 * The inherited loadChildren turns those fields into leaf nodes.
 */
package com.hg.swing.browser;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.swing.DbSession;
import com.hg.util.HgException;

import java.util.ArrayList;

/**
 * 资源管理器中的文件结点
 */

public class FileNode extends RelationNode {
	
	/**
	 * 文件相对路径
	 */
	private String path;
	
	public FileNode(DbSession app, String name, String parentPath) {
		super(app, null, KIND_VIEW, name);
		// A parent path of "//a/" and name "x.txt" give "//a/x.txt", which dir_fields receives and
		// getQualifiedName returns.
		path = parentPath + name;
	}
	
	public String getQualifiedName() {
		return path;
	}
	
	public ArrayList loadFields() throws HgException {
		RowSet rs = app.query("select * from dir_fields('" + escape(path) + "')");
		ArrayList fields = new ArrayList();
		for (int i = 0; i < rs.size(); i++) {
			Row r = rs.get(i);
			// The DATATYPE column supplies the field's type code.
			Field f = new Field(r.getString("NAME"), r.getInt("DATATYPE"));
			fields.add(f);
		}
		return fields;
	}
	
	private static String escape(String s) {
		return s.replaceAll("'", "''");
	}
}
