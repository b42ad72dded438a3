/*
 * Statement for an RmtConnection, whose executeQuery passes the SQL straight to that connection's
 * runQuery and returns its result set.
 */
package com.hg.doc;

import com.hg.jdbc.BaseStatement;

import java.sql.ResultSet;
import java.sql.SQLException;

class DocStatement extends BaseStatement {

	public DocStatement(RmtConnection conn) {
		super(conn);
	}

	public ResultSet executeQuery(String sql) throws SQLException {
		return ((RmtConnection) connection).runQuery(sql);
	}

}
