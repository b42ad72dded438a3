/*
 * Runs SQL text through a LocalConnection and links each result set back to this statement and its
 * connection. execute sets either resultSet or updateCount, the pair the base class reads.
 */
package com.hg.jdbc;

import com.hg.data.RowSet;
import com.hg.util.ValueConverter;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 Statement对象类, 在本地会话(LocalConnection)中执行SQL语句.
*/
public class LocalStatement extends BaseStatement {

	public LocalStatement(LocalConnection con) {
		super(con);
	}

	public ResultSet executeQuery(String sql) throws SQLException {
		// The cast requires the connection to hand back a BaseResultSet; setting its statement and
		// connection lets the result refer back to both.
		BaseResultSet rs = (BaseResultSet)((LocalConnection)connection).executeQuery(sql);
		rs.statement = this;
		rs.connection = connection;
		return rs;
	}

	/**
	 执行SQL语句: 结果为记录集时返回true, 否则取得影响的行数.
	*/
	public boolean execute(String sql) throws SQLException {
		Object result = ((LocalConnection)connection).execute(sql);
		currentIndex = 0;
		if (result instanceof RowSet) {
			BaseResultSet rs = new RowSetResultSet((RowSet)result);
			rs.statement = this;
			rs.connection = connection;
			resultSet = rs;
			updateCount = -1;
		} else {
			resultSet = null;
			// An empty-string result reports -1, meaning no update count. Any other non-RowSet
			// value goes through ValueConverter.toIntOrZero.
			updateCount = "".equals(result) ? -1 : ValueConverter.toIntOrZero(result);
		}
		return resultSet != null;
	}
}
