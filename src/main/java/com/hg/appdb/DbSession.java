/*
 * Schema backed by an external database reached through a JDBC driver. Connections are opened
 * lazily by getConnection, one per session connId, and kept in the connections map until
 * closeSession or reconnect closes them. In proxy mode a connection stored in the session's result
 * cache, or the wrapped proxyConn, is returned instead. executeSql, setAutoCommit, execute and
 * callProcedure all run on that connection. loadTables fills the table map from driver metadata,
 * and toRowSet copies result sets into RowSets, both folding column types through toLocalType.
 */
package com.hg.appdb;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.sql.QueryContext;
import com.hg.sql.Schema;
import com.hg.sql.Session;
import com.hg.util.HgException;
import com.hg.util.JdbcInfo;
import com.hg.util.ValueConverter;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * JDBC模式：通过JDBC驱动访问外部数据库，每个SQL会话使用一个独立的JDBC连接
 */
public class DbSession extends Schema {
	/** 手工登记数据集 */
	public static final int LOAD_MANUAL = 0;
	/** 自动加载外部数据库的表 */
	public static final int LOAD_AUTO = 1;

	public int loadType = LOAD_MANUAL;
	/** 外部数据库的模式名，自动加载时作为表的过滤条件 */
	public String dbSchema = "";
	/** 连接信息 */
	public JdbcInfo info;
	/** 为真时数据直接写入外部数据库 */
	public boolean directOnly = false;

	/**
	 * Set only through setProxy, which also sets directOnly to the same value.
	 */
	private boolean proxy = false;
	/** 代理模式下共用的外部连接 */
	private Connection proxyConn;
	/** 会话号 -> JDBC连接 */
	private HashMap connections = new HashMap();

	/**
	 * No connection is opened here; the first getConnection call for a session does that.
	 */
	public DbSession(String name, JdbcInfo info) {
		super();
		this.name = name;
		this.type = "JDBC";
		this.info = info;
	}

	/**
	 * 包装一个已打开的外部连接
	 */
	public DbSession(String alias, DatabaseMetaData meta) throws SQLException {
		// Copies URL and user from the open connection's metadata and finds the driver class
		// through DriverManager for that URL; the wrapped connection is stored as proxyConn.
		super();
		this.name = alias;
		this.type = "JDBC";
		this.info = new JdbcInfo();
		this.info.url = meta.getURL();
		this.info.user = meta.getUserName();
		this.info.driver = java.sql.DriverManager.getDriver(meta.getURL()).getClass().getName();
		// proxyConn is handed out only once setProxy(true) has been called.
		this.proxyConn = meta.getConnection();
	}

	public void setProxy(boolean proxy) {
		this.proxy = proxy;
		this.directOnly = proxy;
	}

	/**
	 * 目标数据库是否本产品的SQL引擎
	 */
	public boolean isSqlHub() {
		// A null URL gives false; "jdbc:hg:..." gives true.
		return info.url != null && info.url.startsWith("jdbc:hg:");
	}

	/**
	 * 取会话对应的JDBC连接，首次使用时打开
	 */
	public synchronized Connection getConnection(Session session) throws HgException {
		// 代理连接(HgProxyConnection)把自己的外部连接放在会话的$PROXY_CONNECTION$中
		if (proxy && session != null && session.resultCache.get("$PROXY_CONNECTION$") != null)
			return (Connection) session.resultCache.get("$PROXY_CONNECTION$");
		// Without the proxy flag a wrapped connection is ignored, and sessions get their own
		// connections from the map.
		if (proxy && proxyConn != null)
			return proxyConn;
		// Every call without a session, such as loadTables and execute, shares the single
		// NULL_CONN_ID connection.
		String key = session == null ? Session.NULL_CONN_ID : session.connId;
		Connection conn = (Connection) connections.get(key);
		try {
			// A connection that was closed elsewhere is reopened and replaces the map entry.
			if (conn == null || conn.isClosed()) {
				// The driver class is loaded only when named; otherwise DriverManager must already
				// know a driver for the URL.
				if (info.driver != null && info.driver.length() > 0)
					Class.forName(info.driver);
				conn = DriverManager.getConnection(info.url, info.user, info.password);
				// Auto-commit is copied from the session only when the connection is opened; later
				// changes go through setAutoCommit.
				if (session != null)
					conn.setAutoCommit(session.isAutoCommit());
				connections.put(key, conn);
			}
		} catch (Exception e) {
			// Driver loading and connect failures are both wrapped in one HgException naming this
			// schema.
			throw new HgException("连接JDBC数据源" + name + "失败", e);
		}
		return conn;
	}

	/**
	 * 在外部数据库中执行SQL，查询返回记录集，其它返回更新行数
	 */
	public Object executeSql(Session session, String sql) throws HgException {
		Statement st = null;
		try {
			st = getConnection(session).createStatement();
			// execute returns true when the statement produced a result set.
			if (st.execute(sql)) {
				return toRowSet(st.getResultSet());
			}
			// Non-query statements give their update count as a Long.
			return new Long(st.getUpdateCount());
		} catch (SQLException e) {
			throw new HgException("SQL执行错误", e);
		} finally {
			// toRowSet has already read every row before the statement is closed here; errors from
			// close are ignored.
			try {
				if (st != null)
					st.close();
			} catch (Exception e) {
			}
		}
	}

	public void setAutoCommit(Session session, boolean autoCommit) throws HgException {
		try {
			getConnection(session).setAutoCommit(autoCommit);
		} catch (SQLException e) {
			throw new HgException(e);
		}
	}

	/**
	 * 关闭会话对应的JDBC连接
	 */
	public synchronized void closeSession(Session session) throws HgException {
		String key = session == null ? Session.NULL_CONN_ID : session.connId;
		// The entry is removed before closing, so even if close throws, the next call opens a
		// fresh connection.
		Connection conn = (Connection) connections.remove(key);
		if (conn != null) {
			try {
				conn.close();
			} catch (SQLException e) {
				throw new HgException(e);
			}
		}
	}

	/**
	 * 连接参数修改后关闭已有连接，下次使用时重新连接
	 */
	public synchronized void reconnect() throws HgException {
		// Close errors are ignored so that every connection is attempted and the map is still
		// cleared; the next getConnection reconnects with the current info.
		Iterator it = connections.values().iterator();
		while (it.hasNext()) {
			try {
				((Connection) it.next()).close();
			} catch (SQLException e) {
			}
		}
		connections.clear();
	}

	/**
	 * 从外部数据库的元数据加载所有表
	 */
	public void loadTables() throws HgException {
		// The table map is emptied first, so a failure part-way leaves only the tables read so
		// far.
		tables.clear();
		ResultSet rs = null;
		try {
			Connection conn = getConnection(null);
			DatabaseMetaData meta = conn.getMetaData();
			// An empty dbSchema counts as no schema given.
			String schemaPattern = (dbSchema == null || dbSchema.length() == 0) ? null : dbSchema;
			String tableSchema = schemaPattern;
			if (tableSchema == null) {
				// 未指定模式时只取连接的当前模式中的表，不含系统表
				try {
					// Any error from getSchema is caught and leaves tableSchema null, and a null
					// schema makes getTables match every schema.
					tableSchema = conn.getSchema();
				} catch (Throwable e) {
					tableSchema = null;
				}
			}
			rs = meta.getTables(null, tableSchema, "%", new String[] { "TABLE", "VIEW" });
			// Table names are collected and the result set closed before the per-table column
			// queries start.
			ArrayList names = new ArrayList();
			while (rs.next()) {
				names.add(rs.getString("TABLE_NAME"));
			}
			rs.close();
			for (int i = 0; i < names.size(); i++) {
				String tName = (String) names.get(i);
				ArrayList cols = new ArrayList();
				rs = meta.getColumns(null, tableSchema, tName, "%");
				while (rs.next()) {
					String cName = rs.getString("COLUMN_NAME");
					// The column key is upper-cased, while the expression keeps the database's own
					// spelling for use in SQL.
					ColumnField f = new ColumnField(cName.toUpperCase(), cName, toLocalType(rs.getInt("DATA_TYPE")));
					// Only columnNoNulls marks a column not null; an unknown nullability counts as
					// nullable.
					f.notnull = rs.getInt("NULLABLE") == DatabaseMetaData.columnNoNulls;
					cols.add(f);
				}
				rs.close();
				// The table is qualified only when dbSchema was given: schema "APP" and table
				// "orders" give "APP.orders", stored under the key "ORDERS".
				String tableName = schemaPattern == null ? tName : schemaPattern + "." + tName;
				SqlTable t = new SqlTable(tName.toUpperCase(), this, tableName, cols);
				// Names that match after upper-casing overwrite each other, and the last one read
				// wins.
				tables.put(t.name, t);
			}
		} catch (SQLException e) {
			throw new HgException("读取JDBC数据源" + name + "的表失败", e);
		}
	}

	/**
	 * 在外部数据库中建表
	 */
	public void execute(QueryContext context, String table, ArrayList fields) throws HgException {
		// Fields (id BIGINT not null, name VARCHAR) on table T give "create table T (id bigint not
		// null, name varchar(255))", run on the session-less connection.
		StringBuffer sb = new StringBuffer("create table ").append(table).append(" (");
		for (int i = 0; i < fields.size(); i++) {
			ColumnField f = (ColumnField) fields.get(i);
			if (i > 0)
				sb.append(", ");
			sb.append(f.expression).append(" ").append(sqlTypeName(f.type));
			if (f.notnull)
				sb.append(" not null");
		}
		sb.append(")");
		executeSql(null, sb.toString());
	}

	/**
	 * 调用外部数据库的存储过程，name格式为“过程名@模式名”，params为逗号分隔的参数值
	 */
	public static Object callProcedure(Session conn, String name, String params) throws HgException {
		// "P1@EXT" is split into procedure "P1" and schema "EXT"; the schema must be a DbSession
		// registered in the session's database.
		if (name.indexOf("@") < 0)
			throw new HgException("过程名格式错误:" + name);
		String proc = name.substring(0, name.indexOf("@"));
		String schema = name.substring(name.indexOf("@") + 1);
		Object ds = conn.database.tables.get(schema);
		if (!(ds instanceof DbSession))
			throw new HgException("模式" + schema + "不是JDBC模式");
		DbSession dbs = (DbSession) ds;
		Statement st = null;
		try {
			st = dbs.getConnection(conn).createStatement();
			// The params text is placed between the parentheses as given, so "1,'a'" gives "{call
			// P1(1,'a')}".
			if (st.execute(new StringBuffer("{call ").append(proc).append("(").append(params).append(")}").toString())) {
				return toRowSet(st.getResultSet());
			}
			// Unlike executeSql, the update count is returned as a String.
			return String.valueOf(st.getUpdateCount());
		} catch (SQLException e) {
			throw new HgException("SQL执行错误", e);
		} finally {
			try {
				if (st != null)
					st.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Column labels are upper-cased and types folded. Each value is read as a string and parsed by
	 * the folded type, with SQL NULL parsed from "".
	 */
	private static RowSet toRowSet(ResultSet q) throws SQLException, HgException {
		ResultSetMetaData md = q.getMetaData();
		ArrayList cols = new ArrayList();
		for (int i = 1; i <= md.getColumnCount(); i++) {
			cols.add(new Field(md.getColumnLabel(i).toUpperCase(), toLocalType(md.getColumnType(i))));
		}
		RowSet rs = new RowSet(cols);
		while (q.next()) {
			Row r = rs.add();
			for (int i = 1; i <= cols.size(); i++) {
				Field f = rs.fieldAt(i - 1);
				String s = q.getString(i);
				r.set(f.name, ValueConverter.parseByType(s == null ? "" : s, f.type));
			}
		}
		q.close();
		return rs;
	}

	/**
	 * 外部类型归并为引擎使用的类型：整数BIGINT，小数DOUBLE，日期DATE，LOB不变，其余VARCHAR
	 */
	private static int toLocalType(int type) {
		// INTEGER 4 becomes BIGINT and NUMERIC becomes DOUBLE; TIME and TIMESTAMP both become
		// DATE; any type not listed becomes VARCHAR.
		switch (type) {
		case Types.TINYINT:
		case Types.SMALLINT:
		case Types.INTEGER:
		case Types.BIGINT:
			return Types.BIGINT;
		case Types.FLOAT:
		case Types.REAL:
		case Types.DOUBLE:
		case Types.NUMERIC:
		case Types.DECIMAL:
			return Types.DOUBLE;
		case Types.DATE:
		case Types.TIME:
		case Types.TIMESTAMP:
			return Types.DATE;
		case Types.BLOB:
		case Types.CLOB:
			return type;
		default:
			return Types.VARCHAR;
		}
	}

	/**
	 * Gives DDL type names for execute; DATE-family types are created as timestamp, and unlisted
	 * types as varchar(255).
	 */
	private static String sqlTypeName(int type) {
		switch (type) {
		case Types.TINYINT:
		case Types.SMALLINT:
		case Types.INTEGER:
		case Types.BIGINT:
			return "bigint";
		case Types.FLOAT:
		case Types.REAL:
		case Types.DOUBLE:
		case Types.NUMERIC:
		case Types.DECIMAL:
			return "double";
		case Types.DATE:
		case Types.TIME:
		case Types.TIMESTAMP:
			return "timestamp";
		case Types.BLOB:
			return "blob";
		case Types.CLOB:
			return "clob";
		default:
			return "varchar(255)";
		}
	}
}
