/*
 * Registers a JDBC driver with DriverManager when the class loads. It turns three remote URL forms
 * into connections: plain socket, encrypted socket or HTTP. connect first checks the prefix with
 * acceptsURL, then splits the rest on colons into host, port, database id and an optional fourth
 * part. It builds an HttpConnection for the http form and a SocketConnection otherwise, passing
 * the ssl flag and the fourth part. Any parse failure becomes a single SQLException, while a URL
 * of another form yields null so DriverManager can try other drivers.
 */
package com.hg.jdbc;

import com.hg.util.HgException;
import com.hg.util.Log;

import java.sql.DriverPropertyInfo;
import java.sql.SQLException;

/**
 * 用于HG数据库的JDBC驱动程序。
 * 连接数据库的URL格式为:
 * <br><code>&nbsp;&nbsp;&nbsp;&nbsp;jdbc:hg:net:@host:port:db</code>
 * <br>或
 * <br><code>&nbsp;&nbsp;&nbsp;&nbsp;jdbc:hg:nets:@host:port:db</code>
 * <br>或
 * <br><code>&nbsp;&nbsp;&nbsp;&nbsp;jdbc:hg:http:@host:port:db</code>
 * <br>其中:
 * <li>host 是远程连接的IP地址或主机名
 * <li>port 是远程HG数据库服务的端口号
 * <li>db 是数据库ID
 * <li>net表示采用TCP/IP连接
 * <li>nets表示采用TCP/IP加密连接
 * <li>http表示采用HTTP连接
 * <br>范例:
 * <br><code>&nbsp;&nbsp;&nbsp;&nbsp;jdbc:hg:net:@203.0.113.10:2007:myhg</code>
 * <br><code>&nbsp;&nbsp;&nbsp;&nbsp;jdbc:hg:nets:@203.0.113.10:2007:myhg</code>
 * <br><code>&nbsp;&nbsp;&nbsp;&nbsp;jdbc:hg:http:@203.0.113.10:2008:myhg</code>
 * 
 **/

public class HgDriver implements java.sql.Driver {

	static {
		try {
			// Runs once per class load; a registration failure is only logged, so loading the
			// class still succeeds.
			java.sql.DriverManager.registerDriver(new com.hg.jdbc.HgDriver());
		} catch (SQLException e) {
			Log.error(HgException.getStackTraceMsg(e));
        }
    }

    public HgDriver() {
    }
    
    public java.sql.Connection connect(String url, java.util.Properties info) throws SQLException {
        if (acceptsURL(url)) {
			String user = info.getProperty("user");
			String password = info.getProperty("password");
			String host = "";
			int port = 0;
			String dbid = "";
			String push = "";
			boolean ssl = false;
			boolean http = false;
			try {
				String[] urlarray = null;
				// The prefix test ignores case, and the cut uses the prefix length, so
				// "JDBC:HG:NET:@h:2007:db" still yields ["h", "2007", "db"].
				if (url.toLowerCase().startsWith("jdbc:hg:net:@")) {
					urlarray = url.substring("jdbc:hg:net:@".length()).split(":", -1);
				} else if (url.toLowerCase().startsWith("jdbc:hg:nets:@")) {
					ssl = true;
					urlarray = url.substring("jdbc:hg:nets:@".length()).split(":", -1);
				} else if (url.toLowerCase().startsWith("jdbc:hg:http:@")) {
					http = true;
					urlarray = url.substring("jdbc:hg:http:@".length()).split(":", -1);
				}
				// Too few parts or a non-numeric port throws here and is reported as a URL format
				// error; split with -1 keeps empty parts, so "h:2007:db:x" gives push "x" and
				// "h:2007:db:" gives push "".
				host = urlarray[0];
				port = Integer.parseInt(urlarray[1]);
				dbid = urlarray[2];
				if (urlarray.length > 3) {
					push = urlarray[3];
				}
            } catch (Exception e) {
				throw new SQLException("连接URL格式错误");
            }
			// The ssl and push values only reach the socket form; the HTTP form uses host, port,
			// database id and credentials.
			if (http) {
				return new HttpConnection(host, port, dbid, user, password);
			} else {
				return new SocketConnection(host, port, dbid, user, password, ssl, push);
			}
        }
        return null;
    }
        
    public boolean acceptsURL(String url) throws SQLException {        
        // return true if this driver understands how to handle URL
		if (url.toLowerCase().startsWith("jdbc:hg:net:@")
				|| url.toLowerCase().startsWith("jdbc:hg:nets:@")
				|| url.toLowerCase().startsWith("jdbc:hg:http:@")
				) {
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
