/*
 * Describes a mapped table as a source name plus column references, and derives from them a
 * column-to-expression map and field definitions.
 */
package com.hg.sql;

import com.hg.data.Field;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 映射表的定义：源对象（模式.表名）和映射的列（ColumnRef）。
 */
public class TableDefinition {
	public String name;
	public String source = ""; // 映射源，形如 模式.表名
	public ArrayList columnRefs = new ArrayList(); // ColumnRef

	/**
	 * 返回列名到源表达式的映射
	 */
	public HashMap getColumnMap() {
		// A repeated column name keeps the last reference's expression.
		HashMap map = new HashMap();
		for (int i = 0; i < columnRefs.size(); i++) {
			ColumnRef ref = (ColumnRef) columnRefs.get(i);
			map.put(ref.name, ref.expression);
		}
		return map;
	}

	/**
	 * 返回映射列的字段定义
	 */
	public ArrayList getColumns() {
		// Fields follow the order of columnRefs.
		ArrayList fields = new ArrayList();
		for (int i = 0; i < columnRefs.size(); i++) {
			ColumnRef ref = (ColumnRef) columnRefs.get(i);
			fields.add(new Field(ref.name, ref.type));
		}
		return fields;
	}
}
