/*
 * Builds a CREATE statement for a schema, view or sequence by reading its definition back from the
 * SYS catalog views, then adds a COMMENT ON statement when the catalog row has a comment.
 * calculate trims and uppercases both arguments and picks a branch by kind. Each branch fetches
 * one catalog row through findRow, which raises a "does not exist" error when the lookup is empty.
 * Optional clauses go through appendOption, which writes them only when their column is non-empty,
 * so absent options never appear in the script.
 */
package com.hg.sql.func;

import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.sql.ExprUtil;
import com.hg.sql.FuncParam;
import com.hg.sql.ParseContext;
import com.hg.util.HgException;
import com.hg.util.MapValues;
import com.hg.util.ValueConverter;

import java.sql.Types;
import java.util.HashMap;

/**
	<p>生成重建对象的DDL脚本：按系统目录(SYS视图)中的定义写出CREATE语句，有注释时再加COMMENT ON语句，每条以分号结尾</p>
	<p>Create_Sql(name, kind)</p>

	@param name 对象名称：模式为模式名，视图和序列为"模式.名称"(无模式时为当前模式)
	@param kind 对象类型：schema、view或sequence

	@return DDL脚本文本
*/
public class FuncCreateSql extends Function {

	/** 模式视图的列与CREATE SCHEMA选项的对应 */
	private static final String[][] SCHEMA_OPTIONS = { { "DB_DRIVER", "DRIVER" }, { "DB_URL", "URL" },
			{ "DB_USER", "USER" }, { "DB_PASS", "PASSWORD" }, { "DB_SCHEMA", "DBSCHEMA" }, { "LOAD_TYPE", "LOADTYPE" },
			{ "SCHEMA_URL", "URL" }, { "SCHEMA_CHARSET", "CHARSET" } };

	/**
	 * Takes exactly two string arguments, bound under the names name and kind that calculate reads
	 * back from vars.
	 */
	public FuncCreateSql() {
		minParam = 2;
		maxParam = 2;
		defParams.add(new FuncParam("name", Types.VARCHAR));
		defParams.add(new FuncParam("kind", Types.VARCHAR));
	}

	protected Object calculate(HashMap vars) throws HgException {
		String name = MapValues.getString(vars, "name", "").trim().toUpperCase();
		String kind = MapValues.getString(vars, "kind", "").trim().toUpperCase();
		resDataType = Types.VARCHAR;
		StringBuffer sql = new StringBuffer();
		if (kind.equals("SCHEMA")) {
			// A schema is resolved in two steps: its type from V_SCHEMA, then its full settings
			// from the type-specific view sys.V_<type>_SCHEMA. The schema part is passed as empty,
			// so a missing schema is reported by its name alone.
			Row row = findRow("select SCHEMA_TYPE from sys.V_SCHEMA where SCHEMA_NAME = :P_NAME", "", name, "模式");
			String type = row.getString("SCHEMA_TYPE");
			row = findRow("select * from sys.V_" + type + "_SCHEMA where SCHEMA_NAME = :P_NAME", "", name, "模式");
			sql.append("CREATE SCHEMA ").append(name).append(" TYPE ").append(type);
			// Options are written in table order. For example, a row with only DB_DRIVER and
			// DB_USER filled gives just the DRIVER and USER clauses, in that order.
			for (int i = 0; i < SCHEMA_OPTIONS.length; i++) {
				appendOption(sql, SCHEMA_OPTIONS[i][1], row.getString(SCHEMA_OPTIONS[i][0]));
			}
			sql.append(";");
			appendComment(sql, kind, name, row);
		} else if (kind.equals("VIEW")) {
			// The owner part of a dotted name is resolved through the connection, so "V1" alone is
			// looked up in the current schema while "S.V1" uses S.
			String schema = conn.resolveSchema(ExprUtil.ownerPart(name));
			String view = ExprUtil.namePart(name);
			Row row = findRow("select * from sys.V_VIEW where SCHEMA_NAME = :P_SCHEMA and VIEW_NAME = :P_NAME", schema, view, "视图");
			sql.append("CREATE VIEW ").append(schema).append(".").append(view);
			String delay = row.getString("DELAY");
			// A DELAY clause is written only when the stored delay is neither empty nor "0".
			if (delay.length() > 0 && !delay.equals("0")) {
				sql.append(" DELAY ").append(delay);
			}
			sql.append(" AS ").append(row.getString("SQL_STR")).append(";");
			appendComment(sql, kind, schema + "." + view, row);
		} else if (kind.equals("SEQUENCE")) {
			String schema = conn.resolveSchema(ExprUtil.ownerPart(name));
			String seq = ExprUtil.namePart(name);
			Row row = findRow("select * from sys.V_SEQUENCE where SCHEMA_NAME = :P_SCHEMA and SEQUENCE_NAME = :P_NAME", schema, seq, "序列");
			sql.append("CREATE SEQUENCE ").append(schema).append(".").append(seq);
			// START, STEP and CACHE are always written, even if their values are empty, while
			// PREFIX and POSTFIX appear only when set.
			sql.append(" START ").append(row.getString("START_VALUE"));
			sql.append(" STEP ").append(row.getString("STEP"));
			sql.append(" CACHE ").append(row.getString("CACHE_SIZE"));
			appendOption(sql, "PREFIX", row.getString("PREFIX"));
			appendOption(sql, "POSTFIX", row.getString("POSTFIX"));
			sql.append(";");
			appendComment(sql, kind, schema + "." + seq, row);
		} else {
			// Any other kind, including an empty one, is rejected.
			throw new HgException("不支持的对象类型:" + kind);
		}
		return sql.toString();
	}

	/**
	 * 查询系统目录中对象的那一行，模式名和对象名作为变量:P_SCHEMA、:P_NAME传入；没有时报对象不存在
	 */
	private Row findRow(String query, String schema, String objName, String kindName) throws HgException {
		ParseContext values = new ParseContext(null);
		values.variables.put("P_SCHEMA", schema);
		values.variables.put("P_NAME", objName);
		// The result is read from conn.result right after executeSql, so these two calls must stay
		// in this order with nothing else run on the connection in between.
		conn.executeSql(query, values);
		RowSet rs = ValueConverter.toRowSet(conn.result);
		if (rs.size() == 0) {
			throw new HgException(new StringBuffer(kindName)
					.append(schema.length() > 0 ? schema + "." + objName : objName).append("不存在").toString());
		}
		// Only the first row is used if the catalog returns several.
		return rs.get(0);
	}

	/** 值不为空时加上" 选项 '值'"(行中没有的列取值为空) */
	private static void appendOption(StringBuffer sql, String option, String value) {
		if (value.length() > 0) {
			sql.append(" ").append(option).append(" ").append(ExprUtil.quote(value));
		}
	}

	/** 对象有注释时加上COMMENT ON语句 */
	private static void appendComment(StringBuffer sql, String kind, String objName, Row row) {
		String comment = row.getString("COMMENT");
		if (comment.length() > 0) {
			// The kind word is reused as the COMMENT ON target, so a view gives COMMENT ON VIEW
			// S.V1 IS ..., on its own line after the CREATE statement.
			sql.append("\nCOMMENT ON ").append(kind).append(" ").append(objName).append(" IS ").append(ExprUtil.quote(comment)).append(";");
		}
	}
}
