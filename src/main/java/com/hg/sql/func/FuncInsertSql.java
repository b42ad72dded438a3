/*
 * Turns a data set into INSERT statements, one per row, each ending with ";\n". The column list is
 * built once from the fields' short names, and every value is written through SqlUtil.quote as a
 * string literal. An empty data set produces an empty string.
 */
package com.hg.sql.func;

import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.sql.FuncParam;
import com.hg.sql.SqlUtil;
import com.hg.util.HgException;
import com.hg.util.MapValues;
import com.hg.util.ValueConverter;

import java.sql.Types;
import java.util.HashMap;

/**
	<p>由单表查询的数据生成一组INSERT语句，每行一条</p>
	<p>InsertSql(rowSet, table[, tableAlias])</p>

	@param rowSet 来源数据集
	@param table 表名
	@param tableAlias 表的别名(可选)，给出时代替表名写入语句

	@return 每行一条、以分号换行结尾的语句文本
*/
public class FuncInsertSql extends Function {

	public FuncInsertSql() {
		minParam = 2;
		maxParam = 3;
		defParams.add(new FuncParam("rowSet", 9001));
		defParams.add(new FuncParam("table", Types.VARCHAR));
		defParams.add(new FuncParam("tableAlias", Types.VARCHAR));
	}

	protected Object calculate(HashMap vars) throws HgException {
		RowSet rowSet = ValueConverter.toRowSet(MapValues.getObject(vars, "rowSet", ""));
		String tableName = MapValues.getString(vars, "table", "");
		String aliasName = MapValues.getString(vars, "tableAlias", "");
		resDataType = Types.VARCHAR;
		return buildSql(rowSet, tableName, aliasName);
	}

	/**
		每行生成一条INSERT语句，字段取短名，值为SQL字符串常量
		@param rowSet 数据集
		@param tableName 表名
		@param aliasName 表的别名
	 */
	protected String buildSql(RowSet rowSet, String tableName, String aliasName)
		throws HgException {
		StringBuffer strB = new StringBuffer();
		StringBuffer insertSql = new StringBuffer("insert into ");
		// A non-empty alias replaces the table name.
		insertSql.append(aliasName.length()==0?tableName:aliasName);
		insertSql.append(" (");
		for (int i=0;i<rowSet.fieldSize();i++) {
			if (i>0) insertSql.append(",");
			insertSql.append(rowSet.fieldAt(i).getShortName());
		}
		insertSql.append(") values (");
		// The prefix, for example "insert into T (A,B) values (", is built once and reused for
		// each row, so two rows give two statements with the same prefix.
		for (int r=0;r<rowSet.size();r++) {
			Row rowData = rowSet.get(r);
			strB.append(insertSql);
			for (int i=0;i<rowData.fieldSize();i++) {
				if (i>0) strB.append(",");
				// Values are looked up by the field's full name, while the column list uses short
				// names. Each value goes through SqlUtil.quote whatever the field's type.
				strB.append(SqlUtil.quote(rowData.getString(rowData.fieldAt(i).name)));
			}
			strB.append(");\n");
		}
		return strB.toString();
	}
}
