/*
 * Presents a list of Field objects as JDBC ResultSetMetaData, using the 1-based column numbers
 * that JDBC requires. Name, label and type are read straight from each Field. The type is given as
 * its java.sql.Types code, as a name from DbTypes, and as a Java class name picked by a fixed
 * switch. Nullability comes from notnull and auto-increment from seq. Display size, precision,
 * scale, table, schema and catalog report zero or empty, and every column reads as read-only and
 * not writable.
 */
package com.hg.jdbc;

import com.hg.data.DbTypes;
import com.hg.data.Field;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;

/**
 结果集的字段信息, 取自记录集的字段列表(com.hg.data.Field).
*/
public class RowSetMetaData implements ResultSetMetaData {

	/**
	 * Holds the caller's list by reference, so later changes to that list change what this object
	 * reports.
	 */
	private ArrayList fields;

	public RowSetMetaData(ArrayList fields) {
		this.fields = fields;
	}

	/**
	 * Maps a 1-based JDBC index to a list position. Index 0 or count+1 throws SQLException instead
	 * of IndexOutOfBoundsException, so every accessor that goes through this method checks bounds
	 * the same way.
	 */
	private Field field(int column) throws SQLException {
		if (column < 1 || column > fields.size()) {
			throw new SQLException("无效的列序号" + column);
		}
		return (Field)fields.get(column - 1);
	}

	public int getColumnCount() throws SQLException {
		return fields.size();
	}

	public String getColumnName(int column) throws SQLException {
		return field(column).name;
	}

	/**
	 * Label and name are the same value.
	 */
	public String getColumnLabel(int column) throws SQLException {
		return field(column).name;
	}

	public int getColumnType(int column) throws SQLException {
		return field(column).type;
	}

	public String getColumnTypeName(int column) throws SQLException {
		return DbTypes.getTypeStr(field(column).type);
	}

	public String getColumnClassName(int column) throws SQLException {
		// Types not listed, including VARCHAR and numeric codes such as FLOAT, SMALLINT or
		// DECIMAL, report String. DATE and TIMESTAMP both report java.util.Date.
		switch (field(column).type) {
			case Types.BIGINT:
				return Long.class.getName();
			case Types.INTEGER:
				return Integer.class.getName();
			case Types.DOUBLE:
				return Double.class.getName();
			case Types.BOOLEAN:
				return Boolean.class.getName();
			case Types.DATE:
			case Types.TIMESTAMP:
				return java.util.Date.class.getName();
			default:
				return String.class.getName();
		}
	}

	public int isNullable(int column) throws SQLException {
		return field(column).notnull ? ResultSetMetaData.columnNoNulls : ResultSetMetaData.columnNullable;
	}

	public boolean isAutoIncrement(int column) throws SQLException {
		// An empty seq string counts the same as null, meaning not auto-increment.
		return field(column).seq != null && field(column).seq.length() > 0;
	}

	public boolean isCaseSensitive(int column) throws SQLException {
		return true;
	}

	public boolean isSearchable(int column) throws SQLException {
		return true;
	}

	public boolean isCurrency(int column) throws SQLException {
		return false;
	}

	public boolean isSigned(int column) throws SQLException {
		int type = field(column).type;
		// Only BIGINT, INTEGER and DOUBLE count as signed; any other code, numeric or not, returns
		// false.
		return type == Types.BIGINT || type == Types.INTEGER || type == Types.DOUBLE;
	}

	public int getColumnDisplaySize(int column) throws SQLException {
		return 0;
	}

	public String getSchemaName(int column) throws SQLException {
		return "";
	}

	public int getPrecision(int column) throws SQLException {
		return 0;
	}

	public int getScale(int column) throws SQLException {
		return 0;
	}

	public String getTableName(int column) throws SQLException {
		return "";
	}

	public String getCatalogName(int column) throws SQLException {
		return "";
	}

	public boolean isReadOnly(int column) throws SQLException {
		return true;
	}

	public boolean isWritable(int column) throws SQLException {
		return false;
	}

	public boolean isDefinitelyWritable(int column) throws SQLException {
		return false;
	}

	/**
	 * Returns only this object itself, since nothing else is wrapped.
	 */
	public Object unwrap(Class iface) throws SQLException {
		if (iface.isInstance(this)) {
			return this;
		}
		throw new SQLException("不是" + iface.getName() + "的包装");
	}

	public boolean isWrapperFor(Class iface) throws SQLException {
		return iface.isInstance(this);
	}
}
