/*
 * Serves one client over a JDBC Connection. handle dispatches on the request command, runs SQL
 * through a new Statement for each request, and reads any result fully into a RowSet. Result
 * RowSets are kept in openResultSets under a handle returned to the client, served in slices by
 * fetch_rows, and dropped by close_res or close. Every outcome, errors included, is returned as an
 * XmlResponse with success set.
 */
package com.hg.jdbc;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.util.HgException;
import com.hg.util.Request;
import com.hg.util.XmlResponse;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.sql.Types;

/**
 JDBC服务器上的一个客户端连接: 持有一个JDBC连接, 按与数据库会话相同的命令
 (execute, query, fetch_rows, close_res)执行客户端的请求, 查询结果保留到close_res.
*/
public class ConnectionEntry {

	private Connection connection;
	// 结果集句柄 -> RowSet
	private HashMap openResultSets = new HashMap();

	public ConnectionEntry(Connection connection) {
		this.connection = connection;
	}

	public String getId() {
		// Uses the connection's hash code as its id; hash codes are not guaranteed to be unique.
		return String.valueOf(connection.hashCode());
	}

	public String getDbName() throws SQLException {
		return connection.getMetaData().getDatabaseProductName();
	}

	public void close() throws SQLException {
		openResultSets.clear();
		connection.close();
	}

	/**
	 处理客户端请求.
	 @param request Request, 请求.
	 @return XmlResponse, 响应.
	*/
	public XmlResponse handle(Request request) {
		// Any exception in a branch is caught below and turned into a failed response carrying the
		// message and the stack trace, so handle itself does not throw.
		XmlResponse response = new XmlResponse();
		try {
			if (request.cmd.equals("execute")) {
				Statement stmt = connection.createStatement();
				try {
					// A true result means rows: res_type 9001 is sent with the row set; otherwise
					// res_type -5 is sent with the update count in res.
					if (stmt.execute(request.getString("sql"))) {
						response.setString("res_type", String.valueOf(9001));
						writeRowSet(toRowSet(stmt.getResultSet()), response);
					} else {
						response.setString("res_type", String.valueOf(-5));
						response.setString("res", String.valueOf(stmt.getUpdateCount()));
					}
				} finally {
					// The statement is closed even when execution fails. The rows were already
					// copied into a RowSet, so closing does not affect them.
					stmt.close();
				}
			} else if (request.cmd.equals("query")) {
				Statement stmt = connection.createStatement();
				try {
					writeRowSet(toRowSet(stmt.executeQuery(request.getString("sql"))), response);
				} finally {
					stmt.close();
				}
			} else if (request.cmd.equals("fetch_rows")) {
				RowSet rows = (RowSet)openResultSets.get(request.getString("resid"));
				if (rows == null) {
					throw new HgException("无效结果集" + request.getString("resid"));
				}
				// A missing or non-numeric offset or count throws here and ends as a failed
				// response. With 10 rows, offset 8 and count 5 return rows 8 and 9.
				int offset = Integer.parseInt(request.getString("offset"));
				int count = Integer.parseInt(request.getString("count"));
				RowSet part = new RowSet(rows.cloneFields());
				for (int i = offset; i < offset + count && i < rows.size(); i ++) {
					part.add(rows.get(i));
				}
				response.setRowSet("rowset", part);
			} else if (request.cmd.equals("close_res")) {
				// Removing an unknown handle does nothing and still reports success.
				openResultSets.remove(request.getString("resid"));
			} else {
				throw new HgException("无效命令" + request.cmd);
			}
			response.success = true;
		} catch (Exception e) {
			response.success = false;
			response.errorMessage = e.getMessage();
			response.causeMessage = HgException.getStackTraceMsg(e);
		}
		return response;
	}

	// 读出JDBC结果集的全部记录
	private static RowSet toRowSet(ResultSet rset) throws SQLException, HgException {
		// JDBC columns count from 1 and Row slots from 0, hence i - 1. All rows are held in
		// memory, and the ResultSet is closed once copied.
		ResultSetMetaData md = rset.getMetaData();
		ArrayList fields = new ArrayList();
		for (int i = 1; i <= md.getColumnCount(); i ++) {
			fields.add(new Field(md.getColumnLabel(i), md.getColumnType(i)));
		}
		RowSet rows = new RowSet(fields);
		while (rset.next()) {
			Row row = rows.add();
			for (int i = 1; i <= fields.size(); i ++) {
				row.set(i - 1, rset.getObject(i));
			}
		}
		rset.close();
		return rows;
	}

	// 保存结果集, 响应中返回句柄, 行数及字段信息
	private void writeRowSet(RowSet rows, XmlResponse response) throws HgException {
		// The handle is the RowSet's hash code, so a second RowSet with the same hash replaces the
		// first in openResultSets.
		String resId = String.valueOf(rows.hashCode());
		openResultSets.put(resId, rows);
		ArrayList fields = new ArrayList();
		// fieldValues describes the result columns, one row per column: its label and its JDBC
		// type code as text.
		fields.add(new Field("fname", Types.VARCHAR));
		fields.add(new Field("ftype", Types.BIGINT));
		RowSet fieldValues = new RowSet(fields);
		for (int i = 0; i < rows.fieldSize(); i ++) {
			Row r = fieldValues.add();
			r.set("fname", rows.fieldAt(i).name);
			r.set("ftype", String.valueOf(rows.fieldAt(i).type));
		}
		response.setString("resid", resId);
		response.setString("count", String.valueOf(rows.size()));
		response.setRowSet("fields", fieldValues);
	}
}
