/*
 * Looks up objects by JNDI name and obtains a Connection from a DataSource found that way. Every
 * failure, including a wrong cast, comes back as HgException.
 */
package com.hg.util;

import java.sql.Connection;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;

public class ConnectionFactory {

	public static Object lookup2(String jndiPath) throws HgException {
		Object o;
		try {
			Context c = new InitialContext();
			try {
				o = c.lookup(jndiPath);
			} catch (Exception e) {
				// When the plain name fails, the lookup is retried relative to java:comp/env.
				c = (Context) c.lookup("java:comp/env");
				o = c.lookup(jndiPath);
			}
		} catch (Exception e) {
			throw new HgException(e);
		}
		return o;
	}

	public static Connection getConnection2(String jndiPath) throws HgException {
		Connection conn;
		try {
			DataSource ds = (DataSource)lookup2(jndiPath);
			conn = ds.getConnection();
		} catch (Exception e) {
			throw new HgException(e);
		}
		return conn;
	}
	
}
