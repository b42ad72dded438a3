/*
 * PreparedStatement for a local connection; all of its behavior comes from BasePreparedStatement,
 * given the connection and SQL text.
 */
package com.hg.jdbc;

import java.sql.SQLException;

/**
 本地会话(LocalConnection)的PreparedStatement.
*/
public class LocalPreparedStatement extends BasePreparedStatement {

	public LocalPreparedStatement(LocalConnection con, String sql) throws SQLException {
		super(con, sql);
	}
}
