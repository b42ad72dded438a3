/*
 * PreparedStatement for a socket connection that only passes the connection and SQL text on to
 * BasePreparedStatement.
 */
package com.hg.jdbc;

import java.sql.SQLException;

/**
 TCP/HTTP连接(SocketConnection)的PreparedStatement, 代入参数后的语句发送到服务器执行.
*/
public class SocketPreparedStatement extends BasePreparedStatement {

	public SocketPreparedStatement(SocketConnection con, String sql) throws SQLException {
		super(con, sql);
	}
}
