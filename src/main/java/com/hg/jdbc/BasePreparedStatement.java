/*
 * Runs prepared statements by storing each parameter as ready-made SQL text, keyed by its 1-based
 * index, and splicing the values into the unquoted "?" marks of sql just before each execution. A
 * second Statement, created from the connection in the constructor, runs the spliced text. The
 * execute methods copy its result set and update count into the inherited fields. Setters write
 * numbers as bare literals, text-like values through ExprUtil.quote, and null as NULL; many
 * stream, binary and structured types throw instead. Values stay set across executions until
 * clearParameters is called.
 */
package com.hg.jdbc;

import com.hg.sql.ExprUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.HashMap;

/**
 PreparedStatement的基类: 保存参数的SQL文本, 执行时代入SQL语句中引号外的"?",
 然后通过连接的Statement执行.
*/
public abstract class BasePreparedStatement extends BaseStatement implements PreparedStatement {

	// 带"?"的SQL语句
	protected String sql;
	// 参数序号(从1开始) -> SQL文本
	private HashMap params = new HashMap();
	// 执行代入参数后的语句
	private Statement statement;

	/**
	 * The helper statement is created here, so construction fails with SQLException if the
	 * connection cannot create one; close releases it together with this statement.
	 */
	public BasePreparedStatement(BaseConnection con, String sql) throws SQLException {
		super(con);
		this.sql = sql;
		this.statement = con.createStatement();
	}

	/**
	 代入参数, 生成要执行的SQL语句.
	*/
	protected String bindParams() throws SQLException {
		// Scans sql one character at a time, and each single quote flips quoted, so a "?" inside a
		// literal is copied unchanged. Each unquoted "?" takes the next index from 1: for "a = ?
		// and b = 'x?' and c = ?", indexes 1 and 2 are used. A doubled quote '' inside a literal
		// flips the flag twice, so the state after it is unchanged. Values stored under indexes
		// beyond the number of marks are ignored.
		StringBuffer buf = new StringBuffer();
		boolean quoted = false;
		int index = 0;
		for (int i = 0; i < sql.length(); i ++) {
			char c = sql.charAt(i);
			if (c == '\'') {
				quoted = !quoted;
			}
			if (c == '?' && !quoted) {
				index ++;
				// The lookup key must be an Integer to match the key used by setParam; Integer
				// compares by value, so a new instance finds the stored entry.
				String value = (String)params.get(new Integer(index));
				if (value == null) {
					throw new SQLException("参数" + index + "未设置");
				}
				buf.append(value);
			} else {
				buf.append(c);
			}
		}
		return buf.toString();
	}

	/**
	 * The text is spliced verbatim and unquoted, so callers pass either a complete literal or
	 * NULL. Setting the same index again replaces the earlier value, and the index is not
	 * range-checked until bindParams runs.
	 */
	private void setParam(int index, String text) {
		params.put(new Integer(index), text);
	}

	private void setText(int index, String value) {
		// A null value becomes the bare NULL keyword, not a quoted string; any other value goes
		// through ExprUtil.quote.
		setParam(index, value == null ? "NULL" : ExprUtil.quote(value));
	}

	/**
	 * Reads the reader until read returns -1 (or 0) and leaves it open. An IOException becomes a
	 * SQLException that keeps only its message.
	 */
	private static String readAll(Reader reader) throws SQLException {
		StringBuffer buf = new StringBuffer();
		char[] chars = new char[4096];
		try {
			int n;
			while ((n = reader.read(chars)) > 0) {
				buf.append(chars, 0, n);
			}
		} catch (IOException e) {
			throw new SQLException(e.getMessage());
		}
		return buf.toString();
	}

	public ResultSet executeQuery() throws SQLException {
		// A query produces no update count, so the count is reset to -1 after the result set is
		// stored.
		resultSet = statement.executeQuery(bindParams());
		updateCount = -1;
		return resultSet;
	}

	public int executeUpdate() throws SQLException {
		// The previous result set is dropped first, so after an update getMetaData returns null.
		resultSet = null;
		updateCount = statement.executeUpdate(bindParams());
		return updateCount;
	}

	public boolean execute() throws SQLException {
		// Both the result set and the update count are taken from the helper statement, because
		// execute can produce either one.
		boolean result = statement.execute(bindParams());
		resultSet = statement.getResultSet();
		updateCount = statement.getUpdateCount();
		return result;
	}

	/**
	 * Runs the given text as it is, with no parameter binding, and leaves updateCount unchanged.
	 */
	public ResultSet executeQuery(String sql) throws SQLException {
		resultSet = statement.executeQuery(sql);
		return resultSet;
	}

	public void addBatch() throws SQLException {
		// The values are bound now, so the batch keeps a snapshot of them and later setter calls
		// do not change it.
		addBatch(bindParams());
	}

	public void clearParameters() throws SQLException {
		// After this, every "?" must be set again or bindParams throws.
		params.clear();
	}

	public void close() throws SQLException {
		super.close();
		statement.close();
	}

	public ResultSetMetaData getMetaData() throws SQLException {
		// Metadata comes from the last result set, not from the prepared text. It is null before
		// any query and after executeUpdate.
		return resultSet == null ? null : resultSet.getMetaData();
	}

	public ParameterMetaData getParameterMetaData() throws SQLException {
		throw new SQLException("方法未实现");
	}

	public void setNull(int parameterIndex, int sqlType) throws SQLException {
		setParam(parameterIndex, "NULL");
	}

	public void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException {
		setParam(parameterIndex, "NULL");
	}

	public void setBoolean(int parameterIndex, boolean x) throws SQLException {
		// Goes through setText, so the value is spliced as quoted text, unlike the numeric
		// setters.
		setText(parameterIndex, String.valueOf(x));
	}

	public void setByte(int parameterIndex, byte x) throws SQLException {
		// The numeric setters splice String.valueOf unquoted, e.g. setInt(1, -5) puts -5 in place
		// of the first "?".
		setParam(parameterIndex, String.valueOf(x));
	}

	public void setShort(int parameterIndex, short x) throws SQLException {
		setParam(parameterIndex, String.valueOf(x));
	}

	public void setInt(int parameterIndex, int x) throws SQLException {
		setParam(parameterIndex, String.valueOf(x));
	}

	public void setLong(int parameterIndex, long x) throws SQLException {
		setParam(parameterIndex, String.valueOf(x));
	}

	public void setFloat(int parameterIndex, float x) throws SQLException {
		setParam(parameterIndex, String.valueOf(x));
	}

	public void setDouble(int parameterIndex, double x) throws SQLException {
		setParam(parameterIndex, String.valueOf(x));
	}

	public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException {
		// toPlainString avoids exponent notation; for example, a BigDecimal of 1E+3 is spliced as
		// 1000.
		setParam(parameterIndex, x == null ? "NULL" : x.toPlainString());
	}

	public void setString(int parameterIndex, String x) throws SQLException {
		setText(parameterIndex, x);
	}

	public void setNString(int parameterIndex, String x) throws SQLException {
		setText(parameterIndex, x);
	}

	public void setBytes(int parameterIndex, byte[] x) throws SQLException {
		throw new SQLException("方法未实现");
	}

	public void setDate(int parameterIndex, Date x) throws SQLException {
		// Date.toString gives yyyy-mm-dd, which is then quoted like text; setTime and setTimestamp
		// work the same way.
		setText(parameterIndex, x == null ? null : x.toString());
	}

	public void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException {
		// The Calendar is ignored, and the date is formatted exactly as in the two-argument form.
		setDate(parameterIndex, x);
	}

	public void setTime(int parameterIndex, Time x) throws SQLException {
		setText(parameterIndex, x == null ? null : x.toString());
	}

	public void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException {
		setTime(parameterIndex, x);
	}

	public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException {
		setText(parameterIndex, x == null ? null : x.toString());
	}

	public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException {
		setTimestamp(parameterIndex, x);
	}

	/**
	 数值不加引号, HgBlob/HgClob代入其句柄, 其它对象代入其文本.
	*/
	public void setObject(int parameterIndex, Object x) throws SQLException {
		// Checks run in order: null, then Number (bare literal), then BaseLob (its lobName quoted
		// as text), then any other object's toString quoted.
		if (x == null) {
			setParam(parameterIndex, "NULL");
		} else if (x instanceof Number) {
			setParam(parameterIndex, x.toString());
		} else if (x instanceof BaseLob) {
			setText(parameterIndex, ((BaseLob)x).lobName);
		} else {
			setText(parameterIndex, x.toString());
		}
	}

	public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException {
		// targetSqlType and scaleOrLength are ignored, and the literal is chosen only from the
		// runtime type of x.
		setObject(parameterIndex, x);
	}

	public void setObject(int parameterIndex, Object x, int targetSqlType, int scaleOrLength) throws SQLException {
		setObject(parameterIndex, x);
	}

	public void setBlob(int parameterIndex, Blob x) throws SQLException {
		// Only null or an HgBlob passes; setObject then picks the literal from its runtime type.
		// setClob applies the same rule to HgClob.
		if (x != null && !(x instanceof HgBlob)) {
			throw new SQLException("方法未实现");
		}
		setObject(parameterIndex, x);
	}

	public void setClob(int parameterIndex, Clob x) throws SQLException {
		if (x != null && !(x instanceof HgClob)) {
			throw new SQLException("方法未实现");
		}
		setObject(parameterIndex, x);
	}

	public void setCharacterStream(int parameterIndex, Reader reader, int length) throws SQLException {
		// The length argument is ignored and the whole reader is consumed into one quoted value.
		setText(parameterIndex, readAll(reader));
	}

	public void setCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException {
		setText(parameterIndex, readAll(reader));
	}

	public void setCharacterStream(int parameterIndex, Reader reader) throws SQLException {
		setText(parameterIndex, readAll(reader));
	}

	public void setNCharacterStream(int parameterIndex, Reader value, long length) throws SQLException {
		setText(parameterIndex, readAll(value));
	}

	public void setNCharacterStream(int parameterIndex, Reader value) throws SQLException {
		setText(parameterIndex, readAll(value));
	}

	public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException {
		throw new SQLException("方法未实现");
	}

	public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException {
		throw new SQLException("方法未实现");
	}

	public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException {
		throw new SQLException("方法未实现");
	}

	public void setUnicodeStream(int parameterIndex, InputStream x, int length) throws SQLException {
		throw new SQLException("方法未实现");
	}

	public void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException {
		throw new SQLException("方法未实现");
	}

	public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException {
		throw new SQLException("方法未实现");
	}

	public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException {
		throw new SQLException("方法未实现");
	}

	public void setBlob(int parameterIndex, InputStream inputStream, long length) throws SQLException {
		throw new SQLException("方法未实现");
	}

	public void setBlob(int parameterIndex, InputStream inputStream) throws SQLException {
		throw new SQLException("方法未实现");
	}

	public void setClob(int parameterIndex, Reader reader, long length) throws SQLException {
		throw new SQLException("方法未实现");
	}

	public void setClob(int parameterIndex, Reader reader) throws SQLException {
		throw new SQLException("方法未实现");
	}

	public void setNClob(int parameterIndex, NClob value) throws SQLException {
		throw new SQLException("方法未实现");
	}

	public void setNClob(int parameterIndex, Reader reader, long length) throws SQLException {
		throw new SQLException("方法未实现");
	}

	public void setNClob(int parameterIndex, Reader reader) throws SQLException {
		throw new SQLException("方法未实现");
	}

	public void setRef(int parameterIndex, Ref x) throws SQLException {
		throw new SQLException("方法未实现");
	}

	public void setArray(int parameterIndex, Array x) throws SQLException {
		throw new SQLException("方法未实现");
	}

	public void setURL(int parameterIndex, URL x) throws SQLException {
		// The URL's toString is spliced as quoted text, and a null URL becomes NULL.
		setText(parameterIndex, x == null ? null : x.toString());
	}

	public void setRowId(int parameterIndex, RowId x) throws SQLException {
		throw new SQLException("方法未实现");
	}

	public void setSQLXML(int parameterIndex, SQLXML xmlObject) throws SQLException {
		throw new SQLException("方法未实现");
	}
}
