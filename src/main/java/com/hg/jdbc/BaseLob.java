package com.hg.jdbc;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 Blob/Clob的基类. 大对象保存在数据库中, 客户端只持有其句柄, 读写通过连接执行LOB函数.
*/
public abstract class BaseLob {

	// 所属连接
	protected Connection connection;
	// 大对象句柄
	protected String lobName;

	public BaseLob(Connection con, String lobName) {
		this.connection = con;
		this.lobName = lobName;
	}

	/**
	 通过连接计算LOB函数表达式, 返回其值.
	 @param expr String, 函数表达式, 如 blob_length('句柄').
	 @return Object, 表达式的值.
	*/
	protected Object sendCommand(String expr) throws SQLException {
		// Statement and result set are closed in finally blocks even if reading fails. Only column
		// 1 of the first row is returned, or null when no row comes back.
		Statement stmt = connection.createStatement();
		try {
			ResultSet rs = stmt.executeQuery("SELECT " + expr);
			try {
				return rs.next() ? rs.getObject(1) : null;
			} finally {
				rs.close();
			}
		} finally {
			stmt.close();
		}
	}
}
