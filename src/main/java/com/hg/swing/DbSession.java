/*
 * Wraps one JDBC Connection for the UI. query returns a RowSet directly, while execute runs any
 * statement and leaves either a result RowSet or an update count on the object for the caller to
 * read afterwards. Statements and result sets are closed before each method returns, and
 * SQLExceptions are rethrown as HgException with the same message. toRowSet is the conversion from
 * a JDBC ResultSet that these methods share.
 */
package com.hg.swing;

import com.hg.data.Field;
import com.hg.data.RowSet;
import com.hg.util.HgException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

/**
 * <p>
 * 界面使用的数据库会话，在JDBC连接上执行SQL，结果转为RowSet
 * </p>
 */
public class DbSession {
	private Connection connection;

	/** 最近一次execute的查询结果，没有结果集时为null */
	public RowSet resultRowSet;

	/** 最近一次execute的更新记录数，没有时为-1 */
	private int lastUpdateCount = -1;

	public DbSession(Connection connection) {
		this.connection = connection;
	}

	public Connection getConnection() {
		return connection;
	}

	/**
	 * 执行查询，返回结果集
	 */
	public RowSet query(String sql) throws HgException {
		Statement st = null;
		try {
			st = connection.createStatement();
			ResultSet rs = st.executeQuery(sql);
			try {
				return toRowSet(rs);
			} finally {
				// The result set is closed here, before the outer finally closes the statement.
				rs.close();
			}
		} catch (SQLException e) {
			throw new HgException(e.getMessage(), e);
		} finally {
			close(st);
		}
	}

	/**
	 * 执行带参数(?)的查询，返回结果集
	 */
	public RowSet query(String sql, Object[] params) throws HgException {
		PreparedStatement st = null;
		try {
			st = connection.prepareStatement(sql);
			for (int i = 0; i < params.length; i++) {
				// JDBC parameter indexes start at 1, so params[0] binds the first ?.
				st.setObject(i + 1, params[i]);
			}
			ResultSet rs = st.executeQuery();
			try {
				return toRowSet(rs);
			} finally {
				rs.close();
			}
		} catch (SQLException e) {
			throw new HgException(e.getMessage(), e);
		} finally {
			close(st);
		}
	}

	/**
	 * 执行任意SQL语句；查询结果放在resultRowSet，更新数放在updateCount()
	 */
	public void execute(String sql) throws HgException {
		// Reset first, so a failing statement leaves no stale result from the previous call.
		resultRowSet = null;
		lastUpdateCount = -1;
		Statement st = null;
		try {
			st = connection.createStatement();
			// execute returns true when the first result is a result set; only that first result
			// is read.
			if (st.execute(sql)) {
				ResultSet rs = st.getResultSet();
				try {
					resultRowSet = toRowSet(rs);
				} finally {
					rs.close();
				}
			} else {
				lastUpdateCount = st.getUpdateCount();
			}
		} catch (SQLException e) {
			throw new HgException(e.getMessage(), e);
		} finally {
			close(st);
		}
	}

	/**
	 * 最近一次execute的更新记录数，没有时为-1
	 */
	public int updateCount() {
		return lastUpdateCount;
	}

	/**
	 * 关闭连接
	 */
	public void close() {
		try {
			// Errors while closing are ignored.
			connection.close();
		} catch (SQLException e) {
		}
	}

	/**
	 * 将JDBC结果集转为RowSet，字段名取列标签
	 */
	public static RowSet toRowSet(ResultSet rs) throws SQLException, HgException {
		ResultSetMetaData md = rs.getMetaData();
		ArrayList fields = new ArrayList();
		// JDBC columns are numbered from 1 while RowSet columns start at 0, which is why the cell
		// index below is i - 1.
		for (int i = 1; i <= md.getColumnCount(); i++) {
			fields.add(new Field(md.getColumnLabel(i), md.getColumnType(i)));
		}
		RowSet rows = new RowSet(fields);
		while (rs.next()) {
			rows.add();
			int n = rows.size() - 1;
			for (int i = 1; i <= fields.size(); i++) {
				Object value = rs.getObject(i);
				// SQL NULLs are skipped, so the cell keeps whatever value the newly added row gave
				// it.
				if (value != null) {
					rows.setCellValue(n, i - 1, value);
				}
			}
		}
		return rows;
	}

	private static void close(Statement st) {
		if (st != null) {
			try {
				st.close();
			} catch (SQLException e) {
			}
		}
	}
}
