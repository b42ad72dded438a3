/*
 * Presents an existing JDBC connection as a local HG connection. The constructor makes sure the
 * proxy database is initialised from the real connection's metadata, logs in to it, and stores the
 * real connection in the session's result cache under "$PROXY_CONNECTION$". close ends the session
 * and, when the flag is set, the real connection as well.
 */
package com.hg.jdbc;

import com.hg.sql.Session;
import com.hg.util.HgException;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * HgProxy Jdbc Connection
 * 
 **/

public class HgProxyConnection extends LocalConnection {

	private Connection realConnection;
	private boolean closeRealOnClose = false;
	
	protected HgProxyConnection(Connection c) throws SQLException {
		this(c, false);
	}
	
	public HgProxyConnection(Connection c, boolean closeOnClose) throws SQLException {
		if (!HgProxyDriver.isInited()) {
			// On first use the proxy database is initialised with an empty alias and no DDL.
			HgProxyDriver.init(c.getMetaData(), "", "");
		}
		Session conn = HgProxyDriver.getConn();
		session = conn;
		url = new StringBuffer("jdbc:hg:loc:").append(conn.database.name).toString();
		user = conn.user.name;
		session.resultCache.put("$PROXY_CONNECTION$", c);
		realConnection = c;
		closeRealOnClose = closeOnClose;
	}

	public HgProxyConnection() throws SQLException {
	}
	
	public void close() throws SQLException {
		try {
			session.close();
		} catch (HgException e) {
			throw new com.hg.util.RemoteException(e.getMessage(), e.getStackTraceMsg());
		} finally {
			// Placed in finally, so the real connection is closed even when closing the session
			// throws.
			if (closeRealOnClose) {
				realConnection.close();
			}
		}
	}
}
