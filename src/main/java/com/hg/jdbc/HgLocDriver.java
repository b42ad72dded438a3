/*
 * Registers a local JDBC driver at class load and opens in-process connections for URLs that begin
 * with "jdbc:hg:loc:", matched without regard to case. connect treats everything after those
 * twelve characters as the database id and asks the AppDbManager instance to connect with the
 * given user and password. The manager is fetched on first use and kept in a field. The result is
 * wrapped in a LocalConnection, and HgException is rethrown as RemoteException.
 */
package com.hg.jdbc;

import com.hg.util.HgException;
import com.hg.util.Log;

import java.sql.DriverPropertyInfo;
import java.sql.SQLException;

/**
 * 用于HG数据库的本地JDBC驱动程序
 * 连接URL的格式为:
 * <br><code>&nbsp;&nbsp;&nbsp;&nbsp;jdbc:hg:loc:db</code>
 * 
 * <p><code>db</code> 是本地数据库的ID
 * 
 **/

public class HgLocDriver implements java.sql.Driver {

	static {
		try {
			java.sql.DriverManager.registerDriver(new com.hg.jdbc.HgLocDriver());
		} catch (SQLException e) {
			Log.error(HgException.getStackTraceMsg(e));
        }
    }
        
	private com.hg.appdb.AppDbManager appDb;
	
    public HgLocDriver() {
    }
    
    public java.sql.Connection connect(String url, java.util.Properties info) throws SQLException {
        
        if (acceptsURL(url)) {
			String user = info.getProperty("user");
			String password = info.getProperty("password");
			// 12 is the length of "jdbc:hg:loc:", so "jdbc:hg:loc:mydb" gives "mydb"; acceptsURL
			// has already ensured the URL is at least that long.
			String URLdb = url.substring(12);
			try {
				if (appDb == null) {
					appDb = com.hg.appdb.AppDbManager.getInstance();
				}
				
				return new LocalConnection(appDb.connect(URLdb, user, password));
			} catch (HgException e) {
				throw new com.hg.util.RemoteException(e.getMessage(), e.getStackTraceMsg());
			}
        } else {
            // if the url does not accepted, return null
            return null;
        }
        
    }
        
    public boolean acceptsURL(String url) throws SQLException {        
        // return true if this driver understands how to handle URL
		if (url.length() >= 12 && url.substring(0, 12).equalsIgnoreCase("jdbc:hg:loc:")) {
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
    
}
