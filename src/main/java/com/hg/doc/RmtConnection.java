/*
 * Read-only JDBC-style connection to a named data connection on the document server. Statements
 * from createStatement and metadata from RmtDatabaseMetaData both receive this connection.
 * runQuery sends the SQL through ServerConnection.query and turns the returned list of maps into a
 * RowSet, wrapped as a ResultSet. Updates and prepared statements throw
 * SQLFeatureNotSupportedException.
 */
package com.hg.doc;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.jdbc.BaseConnection;
import com.hg.jdbc.RowSetResultSet;

import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Map;

/**
 * 文档服务器上的命名数据连接：查询通过ServerConnection的_func=query执行，只读
 */
public class RmtConnection extends BaseConnection {
	private ServerConnection server;
	private String name;

	public RmtConnection(ServerConnection server, String name) throws SQLException {
		super();
		this.server = server;
		this.name = name;
		this.url = name;
	}

	/**
	 * 在服务器上执行查询；sql为schema:、table:模式名、column:模式名,表名时取元数据
	 */
	public ResultSet runQuery(String sql) throws SQLException {
		ArrayList rows;
		try {
			// Any failure from the server call is rethrown as an SQLException, with the original
			// exception as cause.
			rows = server.query(name, sql);
		} catch (Exception e) {
			throw new SQLException(e.getMessage(), e);
		}
		ArrayList fields = new ArrayList();
		if (rows.size() > 0) {
			// Column names come only from the first row's $fields$ entry, a comma-separated list.
			// With no rows, the RowSet gets no fields and is empty.
			String[] names = ((String) ((Map) rows.get(0)).get("$fields$")).split(",");
			for (int i = 0; i < names.length; i++) {
				fields.add(new Field(names[i]));
			}
		}
		try {
			RowSet rs = new RowSet(fields);
			for (int i = 0; i < rows.size(); i++) {
				Row row = rs.add();
				for (int j = 0; j < fields.size(); j++) {
					String f = ((Field) fields.get(j)).name;
					// Only the listed columns are copied; keys in a row map that $fields$ does not
					// name are ignored.
					row.set(f, ((Map) rows.get(i)).get(f));
				}
			}
			return new RowSetResultSet(rs);
		} catch (Exception e) {
			throw new SQLException(e.getMessage(), e);
		}
	}

	public Statement createStatement() throws SQLException {
		return new DocStatement(this);
	}

	public DatabaseMetaData getMetaData() throws SQLException {
		return new RmtDatabaseMetaData(this);
	}

	public int executeUpdate(String sql) throws SQLException {
		throw new SQLFeatureNotSupportedException("远程文档数据连接只能查询");
	}

	/**
	 * 只结束本连接，服务器会话(ServerConnection)由其持有者关闭
	 */
	public void close() throws SQLException {
		// Only marks this connection closed; the shared ServerConnection stays open.
		closed = true;
	}

	public PreparedStatement prepareStatement(String sql) throws SQLException {
		throw new SQLFeatureNotSupportedException("远程文档数据连接只能查询");
	}
}
