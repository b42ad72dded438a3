/*
 * Splits a DELETE statement's text into schema name, table name and raw WHERE text, which the
 * getters then return.
 */
package com.hg.sql;

import com.hg.util.HgException;
import com.hg.util.ResourceUtil;

public class DeleteStatement extends Statement2 {
	private String tableName;
	private String schemaName = "";
	private String whereClause = "";


	public DeleteStatement(ParseContext parent, String staticSql) {
		super(parent, staticSql);
	}

	public String getTableName() {
		return tableName;
	}

	public String getSchemaName() {
		return schemaName;
	}

	// 解析DELETE语句中的表名、别名和WHERE子句。
	public void prepare() throws HgException {
		String sql = this.sql.trim();
		// 例如DELETE FROM emp AS e WHERE EXISTS( SELECT 1 FROM dept d
		// WHERE ......)

		if (sql.startsWith("DELETE ")) {
			sql = sql.substring(7).trim();
			if (sql.startsWith("FROM "))
				sql = sql.substring(5).trim();

			if (sql.length() > 0) {
				if (sql.indexOf(" WHERE ") > 0) { // 有where子句
					// The first " WHERE " is used. Example: "emp WHERE x=1" gives whereClause "
					// x=1", keeping the leading space, and table text "emp".
					this.whereClause = sql.substring(sql.indexOf(" WHERE ") + 6);
					sql = sql.substring(0, sql.indexOf(" WHERE ")).trim();
				}

				schemaName = ExprUtil.ownerPart(sql);
				tableName = ExprUtil.namePart(sql);

			} else { // 未输入表名
				throw new HgException(ResourceUtil.getString("delete.1"));
			}
		}

		prepared = true;
	}

	public String getWhereClause() {
		return this.whereClause;
	}

}
