/*
 * A table or view inside a schema, which expands into its columns as leaf nodes. loadFields picks
 * the system view to query from kind, and loadChildren wraps each field name in a non-expandable
 * Node2. Subclasses replace loadFields and getQualifiedName and reuse loadChildren as it stands.
 */
package com.hg.swing.browser;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.swing.DbSession;
import com.hg.swing.tree.DatabaseTreeNode;
import com.hg.util.HgException;

import java.util.ArrayList;

/**
 * 关系结点
 */

public class RelationNode extends Node2 {
	public SchemaNode schema;
	
	/**
	 * 结点类型
	 */
	private int kind;
	
	/**
	 * 视图
	 */
	public static final int KIND_VIEW = 0;
	
	/**
	 * 表
	 */
	public static final int KIND_TABLE = 1;
		
	public RelationNode(DbSession appContext, SchemaNode schema, int kind, String name) {
		this.name = name;
		this.schema = schema;
		this.kind = kind;
		this.app = appContext;
		expandable = true;
	}
	
	public String getQualifiedName() {
		// SchemaNode.toString gives its name, so schema SYS and table T1 give "SYS.T1".
		return schema + "." + name;
	}
	
	public String getLabel() {
		return getQualifiedName();
	}
	
	public ArrayList loadFields() throws HgException {
		RowSet rs = null;
		// Views read sys.v_view_column. Tables read a view named after the schema's type, so
		// dbType "EXCEL" reads sys.v_EXCEL_table_column.
		if (kind == KIND_VIEW) {
			rs = app.query("select column_name, data_type from sys.v_view_column " +
					"where schema_name='" + escape(schema.toString()) + "' and view_name='" + escape(name) + "'");
		} else if (kind == KIND_TABLE) {
			rs = app.query("select column_name, data_type from sys.v_" + schema.dbType +  "_table_column " +
					"where schema_name='" + escape(schema.toString()) + "' and table_name='" + escape(name) + "'");			
		}
		ArrayList fields = new ArrayList();
		for (int i = 0; i < rs.size(); i++) {
			Row r = rs.get(i);
			Field f = new Field(r.getString("COLUMN_NAME"), r.getInt("DATA_TYPE"));
			fields.add(f);
		}
		return fields;
	}
	
	/**
	 * 展开时列出字段，每个字段为不可展开的结点
	 */
	public ArrayList loadChildren() throws HgException {
		ArrayList fields = loadFields();
		ArrayList children = new ArrayList();
		for (int i = 0; i < fields.size(); i++) {
			Field f = (Field) fields.get(i);
			// Each column becomes a leaf labelled with the field name only.
			children.add(new DatabaseTreeNode(new Node2(app, f.name, false)));
		}
		return children;
	}
	
	private static String escape(String s) {
		// Doubles single quotes so the names fit inside quoted SQL literals: a'b becomes a''b.
		return s.replaceAll("'", "''");
	}
}
