/*
 * Answers JDBC metadata requests by sending short text commands through the remote connection's
 * runQuery: tables per schema, the schema list, and columns per schema and table.
 */
package com.hg.doc;

import com.hg.jdbc.BaseMetaData;

import java.sql.ResultSet;
import java.sql.SQLException;

class RmtDatabaseMetaData extends BaseMetaData{

	private RmtConnection connection;

	public RmtDatabaseMetaData(RmtConnection conn) {
		super(conn);
		connection = conn;
	}

	public ResultSet getTables(String catalog, String schemaPattern,
			String tableNamePattern, String[] types) throws SQLException {
		// Only schemaPattern is sent; catalog, the table name pattern and types are ignored.
		return connection.runQuery(new StringBuffer("table:").append(schemaPattern).toString());
	}

	public ResultSet getSchemas() throws SQLException {
		return connection.runQuery("schema:");
	}

	public ResultSet getColumns(String catalog, String schemaPattern,
			String tableNamePattern, String columnNamePattern) throws SQLException {
		return connection.runQuery(new StringBuffer("column:").append(schemaPattern).append(",").append(tableNamePattern).toString());
	}

	public String getDatabaseProductName() throws SQLException {
		return "RMT Conn";
	}

}
