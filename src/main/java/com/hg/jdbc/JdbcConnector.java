/*
 * Keeps JDBC connections in a static ConnectionManager, keyed by the decimal string of each
 * connection's hash code, and lets callers run SQL by that id and get text back. Both connect
 * methods register a closer that closes the connection. query and execute render a result set as
 * XML: a resultset element holding fields, with a name and type per column, and rows of field
 * text. queryStr returns a single string instead.
 */
package com.hg.jdbc;

import com.hg.util.ConnectionCloser;
import com.hg.util.ConnectionFactory;
import com.hg.util.ConnectionManager;
import com.hg.util.HgException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * java.sql.Connection代理
 * 
 **/

public class JdbcConnector {

	public static ConnectionManager connMgr = new ConnectionManager();
		
	public static String connect(String url) throws Exception {
		Connection conn = ConnectionFactory.getConnection2(url);
		connMgr.put(String.valueOf(conn.hashCode()), new ConnectionCloser(conn) {
			public void close() throws Exception {
				((Connection)target).close();
			}
		});
		return String.valueOf(conn.hashCode());
	}
	
	public static String connect(String driverClass, String url, String user, String password) throws Exception {
		Class.forName(driverClass);
		Connection conn = DriverManager.getConnection(url, user, password);
		connMgr.put(String.valueOf(conn.hashCode()), new ConnectionCloser(conn) {
			public void close() throws Exception {
				((Connection)target).close();
			}
		});
		return String.valueOf(conn.hashCode());
	}
	
	public static void close(String id) throws Exception {
		// The lookup throws "无效连接" for an unknown id, so removal is reached only for registered
		// ids.
		getConnection(id);
		connMgr.remove(id);
	}
	
	public static String query(String id, String sql, int startRow, int maxRows) throws Exception {
		Statement stmt = null;
		try {
			// A positive startRow needs a scrollable statement because toXml jumps to it with
			// absolute; otherwise a forward-only cursor is enough.
			if (startRow > 0) {
				stmt = getConnection(id).createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			} else {
				stmt = getConnection(id).createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
			}
			return toXml(stmt.executeQuery(sql), startRow, maxRows);
		} finally {
			// stmt is still null if getConnection threw; the resulting exception is swallowed so
			// the original one propagates.
			try {
				stmt.close();
			} catch (Exception e) {
			}
		}
	}

	public static String query(String id, String sql) throws Exception {
		return query(id, sql, -1, -1);
	}
	
	public static String queryStr(String id, String sql) throws Exception {
		Statement stmt = null;
		try {
			String result = "";
			stmt = getConnection(id).createStatement();
			stmt.execute(sql);
			if (stmt.getResultSet() != null) { // 是查询
				ResultSet rset = stmt.getResultSet();
				// Keeps the first column of the last row whose value is non-null, so rows 5 then
				// null give "5"; an empty result set gives "".
				while (rset.next()) {
					Object obj = rset.getObject(1);
					if (obj != null) {
						result = obj.toString();
					}
				}
				rset.close();
			} else { // 是执行
				// For a statement without a result set, the update count is returned as text.
				result = String.valueOf(stmt.getUpdateCount());
			}
			return result;
		} finally {
			try {
				stmt.close();
			} catch (Exception e) {
			}
		}
	}
	
	public static String execute(String id, String sql) throws Exception {
		Statement stmt = null;
		try {
			String result;
			stmt = getConnection(id).createStatement();
			stmt.execute(sql);
			if (stmt.getResultSet() != null) { // 是查询
				result = toXml(stmt.getResultSet(), -1, -1);
			} else { // 是执行
				result = String.valueOf(stmt.getUpdateCount());
			}
			return result;
		} finally {
			try {
				stmt.close();
			} catch (Exception e) {
			}
		}
	}
	
	private static String toXml(ResultSet rset, int startRow, int maxRows) throws Exception {
		if (startRow > 0) {
			// absolute lands on row startRow and the loop's next() moves past it, so startRow 10
			// writes rows from 11 onward.
			rset.absolute(startRow);
		}
		
		Document doc = DocumentHelper.createDocument();
		Element rs = DocumentHelper.createElement("resultset");
		doc.add(rs);
		
		ResultSetMetaData rsmd = rset.getMetaData();
		Element fields = DocumentHelper.createElement("fields");
		rs.add(fields);
		for (int i = 1; i <= rsmd.getColumnCount(); i ++) {
			Element field = DocumentHelper.createElement("field");
			field.addAttribute("name", rsmd.getColumnName(i));
			field.addAttribute("type", rsmd.getColumnTypeName(i));
			fields.add(field);
		}

		int count = 0;
		Element rows = DocumentHelper.createElement("rows");
		rs.add(rows);
		// next() runs before the count test, so a negative maxRows means no limit and 0 writes no
		// rows while still advancing the cursor once.
		while (rset.next() && (maxRows < 0 || count < maxRows)) {
			count ++;
			Element row = DocumentHelper.createElement("row");
			for (int i = 1; i <= rsmd.getColumnCount(); i ++) {
				Element field = DocumentHelper.createElement("field");
				Object obj = rset.getObject(i);
				// A null value leaves the field element empty, so each row still has one field per
				// column.
				if (obj != null) {
					field.setText(obj.toString());
				}
				row.add(field);
			}
			rows.add(row);
		}
		
		return doc.asXML();
	}
	
	private static Connection getConnection(String id) throws Exception {
		Connection conn = (Connection)connMgr.get(id);
		if (conn == null) {
			throw new HgException("无效连接");
		}
		return conn;
	}
	
	public static boolean hello(String id) throws Exception {
		// Returns true only for an id currently registered in connMgr.
		if (connMgr.get(id) != null) {
			return true;
		}
		return false;
	}
	
}
