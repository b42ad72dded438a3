/*
 * Base hook that a table calls before and after each insert, delete and update of a row. Every
 * method here is empty, so a subclass overrides only the events it needs and the others do
 * nothing.
 */
package com.hg.sql;

import com.hg.data.Row;

/**
 * 触发器基类。数据表在插入、修改、删除记录的前后调用相应的方法，
 * 基类的方法不做任何处理，由子类（如脚本触发器或用户的Java类）覆盖。
 */
public class Trigger {
	public String name = "";
	public String schema = ""; // 模式名
	public String table = ""; // 数据表名

	public void beforeInsert(DbConn conn, Row row) throws Exception {
	}

	public void afterInsert(DbConn conn, Row row) throws Exception {
	}

	public void beforeDelete(DbConn conn, Row row) throws Exception {
	}

	public void afterDelete(DbConn conn, Row row) throws Exception {
	}

	/**
	 * Update hooks receive both the row as it was and the row as it will be or has become.
	 */
	public void beforeUpdate(DbConn conn, Row oldRow, Row newRow) throws Exception {
	}

	public void afterUpdate(DbConn conn, Row oldRow, Row newRow) throws Exception {
	}
}
