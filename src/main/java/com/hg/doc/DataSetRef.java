/*
 * Holds a named query (name, connection name, sql) for a document. getAttributes and
 * fromAttributes convert it to and from a map keyed name, conn and sql. fromAttributes uses an
 * empty string for any missing key, and toString returns the name for display lists.
 */
package com.hg.doc;

import com.hg.util.MapValues;

import java.util.HashMap;

/**
 * 文档的命名数据集：在连接conn(空为文档会话)上执行的查询sql。存于XDoc.rowSetMap，模板中以s('name')引用。
 */
public class DataSetRef {

	public XDoc document;
	public String name;
	public String conn;
	public String sql;

	public DataSetRef(XDoc doc, String name, String conn, String sql) {
		this.document = doc;
		this.name = name;
		this.conn = conn;
		this.sql = sql;
	}

	public String getConnName() {
		return conn;
	}

	public void setConnName(String conn) {
		this.conn = conn;
	}

	public String getSql() {
		return sql;
	}

	public void setSql(String sql) {
		this.sql = sql;
	}

	public String toString() {
		return name;
	}

	/** 存取用的属性表 */
	public HashMap getAttributes() {
		HashMap m = new HashMap();
		m.put("name", name);
		m.put("conn", conn);
		m.put("sql", sql);
		return m;
	}

	public static DataSetRef fromAttributes(XDoc doc, HashMap m) {
		return new DataSetRef(doc, MapValues.getString(m, "name", ""), MapValues.getString(m, "conn", ""),
			MapValues.getString(m, "sql", ""));
	}
}
