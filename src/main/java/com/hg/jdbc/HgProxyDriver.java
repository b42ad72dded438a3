/*
 * Registers a driver for URLs of the form "jdbc:hg:proxy:DRIVERCLASS:REALURL". connect loads the
 * named class, opens the real connection through DriverManager with the given user and password,
 * and wraps it in an HgProxyConnection that closes it along with itself. Static state shared by
 * all callers holds the proxy database and an inited flag. One of the two init methods must
 * succeed before getConn, because getConn logs in as "HG" to proxyDb. The metadata form reuses the
 * "$RAM" database and loads the real tables into a DbSession; the config form creates a "$PROXY"
 * database and marks the named schema as a proxy.
 */
package com.hg.jdbc;

import com.hg.appdb.AppDatabase;
import com.hg.appdb.AppDbManager;
import com.hg.appdb.DbSession;
import com.hg.sql.DataSource;
import com.hg.sql.Session;
import com.hg.util.HgException;
import com.hg.util.Log;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;

/**
 * HgProxy Jdbc Driver
 * URL:
 * <br><code>&nbsp;&nbsp;&nbsp;&nbsp;jdbc:hg:proxy:JDBCDRIVER:JDBCURL</code>
 * 
 **/

public class HgProxyDriver implements java.sql.Driver {

	private static String urlPrefix = "jdbc:hg:proxy:";
	
	static {
		try {
			java.sql.DriverManager.registerDriver(new HgProxyDriver());
		} catch (SQLException e) {
			Log.error(HgException.getStackTraceMsg(e));
        }
    }
        
	protected static AppDatabase proxyDb;
	private static boolean inited = false;

    public HgProxyDriver() {
    }
    
    public java.sql.Connection connect(String url, java.util.Properties info) throws SQLException {
        
        if (acceptsURL(url)) {
			String user = info.getProperty("user");
			String password = info.getProperty("password");
			if (!url.toLowerCase().startsWith(urlPrefix)) {
				return null;
			}
			String real_url = url.substring(urlPrefix.length());
			// The class name must be non-empty: no colon (-1) or a leading colon (0) returns null.
			if (real_url.indexOf(":") <= 0) return null;
			try {
				String driver = real_url.substring(0, real_url.indexOf(":"));
				Class.forName(driver);
			} catch (ClassNotFoundException e) {
				throw new SQLException(e.getMessage());
			}

			Connection real_c = DriverManager.getConnection(real_url.substring(real_url.indexOf(":") + 1), user, password);
			return new HgProxyConnection(real_c, true);
        } else {
            // if the url does not accepted, return null
            return null;
        }
        
    }
        
    public boolean acceptsURL(String url) throws SQLException {        
        // return true if this driver understands how to handle URL
		if (url.toLowerCase().startsWith(urlPrefix)) {
            return true;
        }
        return false;
        
    }
    
    public DriverPropertyInfo[] getPropertyInfo(String url, java.util.Properties info) throws SQLException {
        return new DriverPropertyInfo[0];
    }
    
    public int getMajorVersion() {
        return 1;
    }
    
    public int getMinorVersion() {
        return 0;
    }

    public java.util.logging.Logger getParentLogger() throws java.sql.SQLFeatureNotSupportedException {
        throw new java.sql.SQLFeatureNotSupportedException("不使用java.util.logging");
    }

    public boolean jdbcCompliant() {
	return false;
    }

	public static Session getConn() throws SQLException {
		try {
			return proxyDb.login("HG", "HG");
		} catch (HgException e) {
			throw new SQLException(e.getMessage());
		}
	}

	public static void init(DatabaseMetaData meta, String dbAlias, String ddl) throws SQLException {
		try {
			proxyDb = (AppDatabase)AppDbManager.getInstance().databases.get("$RAM");
			DbSession ds = new DbSession(dbAlias, meta);
			ds.setProxy(true);
			ds.loadTables();
			// The loaded session is registered under its own name, and user HG's schema is set to
			// that same name.
			proxyDb.tables.put(ds.name, ds);
			proxyDb.getUser("HG").schema = ds.name;
			// The DDL is optional, and the session that runs it is closed even if execution fails.
			if (ddl != null && ddl.length() > 0) {
				Session conn = getConn();
				try {
					conn.execute(ddl);
				} finally {
					conn.close();
				}
			}
			// The flag is set only after every step succeeds; any failure surfaces as a
			// SQLException carrying just the message.
			inited = true;
		} catch (Exception e) {
			throw new SQLException(e.getMessage());
		}
	}

	public static void init(String config, String schema) throws SQLException {
		try {
			proxyDb = new AppDatabase("$PROXY", config);
			AppDbManager.getInstance().databases.put(proxyDb.name, proxyDb);
			DataSource ds = proxyDb.getDataSource(schema);
			// Only a DbSession schema can be marked as a proxy; any other data source kind throws.
			if (ds instanceof com.hg.appdb.DbSession) {
				((com.hg.appdb.DbSession)ds).setProxy(true);
			} else {
				throw new HgException("模式" + schema + "不是JDBC模式");
			}
			inited = true;
		} catch (Exception e) {
			throw new SQLException(e.getMessage());
		}
	}

	public static boolean isInited() {
		return inited;
	}
	
}
