/*
 * Opens a JDBC connection: "jndi:" or "pool:" URLs go to a named source or pool, all others go
 * through DriverManager, and failures are rethrown as HgException.
 */
package com.hg.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class ConnectionOpener {
	public static Connection connect(String driverClass, String url,
			String username, String passwd) throws HgException {
		// JNDI数据源或连接池
		if (url.substring(0, url.indexOf(":")).toLowerCase().equals("jndi")) {
			// The prefix match ignores case, and substring(5) strips the prefix, so "JNDI:ds"
			// passes "ds".
			return ConnectionFactory.getConnection2(url.substring(5));
		}
		if (url.substring(0, url.indexOf(":")).toLowerCase().equals("pool")) {
			return ConnectionPoolManager.getInstance().getConnection(
					url.substring(5));
		}

		try {
			// Loading the driver class lets it register with DriverManager before the connection
			// is requested.
			Class.forName(driverClass);
		} catch (ClassNotFoundException e) {
			throw new HgException("驱动程序未找到", e);
		}
		Connection conn = null;
		try {
			conn = DriverManager.getConnection(url, username, passwd);
		} catch (SQLException e) {
			throw new HgException("连接数据库失败:" + e.getMessage(), e);
		}
		return conn;
	}
}
