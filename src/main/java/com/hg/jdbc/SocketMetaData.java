/*
 * Answers JDBC catalog queries for a remote connection by running SQL against the server's SYS
 * catalog tables through ordinary Statements on the same connection. Schemas are the names found
 * in SYS.<type>_DATASOURCE for each of the seven source types, plus PUBLIC and SYS. Tables are the
 * dataset names for each type, and views come from SYS.VIEW_DATASET; both are gathered under
 * schema.name keys. Columns come from getTables followed by a SELECT * on each match, of which
 * only the result's metadata is read. Sorted collections give name order and merge duplicates.
 */
package com.hg.jdbc;

import com.hg.data.RowSet;
import com.hg.util.HgException;
import com.hg.util.RemoteException;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 TCP/HTTP连接的DatabaseMetaData. 目录信息以SQL查询服务器的SYS目录表:
 各类模式的*_DATASOURCE, 表的*_DATASET, 视图的VIEW_DATASET; 列取自查询结果的字段.
*/
public class SocketMetaData extends BaseMetaData {

	// 模式的类型
	private static final String[] SOURCE_TYPES = {"XML", "TXT", "EXCEL", "RAM", "BIN", "HTML", "JDBC"};

	public SocketMetaData(SocketConnection conn) {
		super(conn);
	}

	// 执行查询, 返回各行的前两列
	private ArrayList queryPairs(String sql) throws SQLException {
		// Each row yields a two-element array. A one-column query fills the second slot with an
		// empty string, so callers can always index both [0] and [1].
		ArrayList pairs = new ArrayList();
		Statement stmt = connection.createStatement();
		try {
			ResultSet rs = stmt.executeQuery(sql);
			boolean two = rs.getMetaData().getColumnCount() > 1;
			while (rs.next()) {
				pairs.add(new String[] {rs.getString(1), two ? rs.getString(2) : ""});
			}
			rs.close();
		} finally {
			stmt.close();
		}
		return pairs;
	}

	public ResultSet getSchemas() throws SQLException {
		return getSchemas(null, null);
	}

	public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException {
		// The TreeSet sorts the names and merges a schema listed under several source types into a
		// single row.
		TreeSet names = new TreeSet();
		// PUBLIC模式不登记在XML_DATASOURCE中
		names.add("PUBLIC");
		names.add("SYS");
		for (int i = 0; i < SOURCE_TYPES.length; i ++) {
			// One query per source type, seven in all, for each call.
			ArrayList pairs = queryPairs("SELECT F_NAME FROM SYS." + SOURCE_TYPES[i] + "_DATASOURCE");
			for (int j = 0; j < pairs.size(); j ++) {
				names.add(((String[])pairs.get(j))[0]);
			}
		}
		RowSet rs = newRowSet(new String[] {"TABLE_SCHEM", "TABLE_CATALOG"});
		try {
			for (java.util.Iterator it = names.iterator(); it.hasNext(); ) {
				String name = (String)it.next();
				if (matches(schemaPattern, name)) {
					rs.add().set("TABLE_SCHEM", name);
				}
			}
		} catch (HgException e) {
			throw new RemoteException(e.getMessage(), e.getStackTraceMsg());
		}
		return new RowSetResultSet(rs);
	}

	public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types) throws SQLException {
		// "模式.表" -> 类型
		TreeMap tables = new TreeMap();
		for (int i = 0; i < SOURCE_TYPES.length; i ++) {
			ArrayList pairs = queryPairs("SELECT F_DS_NAME, F_NAME FROM SYS." + SOURCE_TYPES[i] + "_DATASET");
			for (int j = 0; j < pairs.size(); j ++) {
				String[] pair = (String[])pairs.get(j);
				// Keys are sorted as whole joined strings. A dataset name found under several
				// source types keeps a single entry.
				tables.put(pair[0] + "." + pair[1], "TABLE");
			}
		}
		ArrayList views = queryPairs("SELECT F_DS_NAME, F_NAME FROM SYS.VIEW_DATASET");
		for (int j = 0; j < views.size(); j ++) {
			String[] pair = (String[])views.get(j);
			// Views are put after tables, so a view with the same schema and name as a table turns
			// that entry's type into VIEW.
			tables.put(pair[0] + "." + pair[1], "VIEW");
		}
		RowSet rs = newRowSet(TABLE_COLUMNS);
		for (java.util.Iterator it = tables.keySet().iterator(); it.hasNext(); ) {
			String key = (String)it.next();
			// Splits at the first dot: the key SALES.ORDERS gives schema SALES and table ORDERS,
			// and any later dots stay in the table name.
			String schema = key.substring(0, key.indexOf('.'));
			String table = key.substring(key.indexOf('.') + 1);
			if (matches(schemaPattern, schema) && matches(tableNamePattern, table)) {
				addTable(rs, schema, table, (String)tables.get(key), types);
			}
		}
		return new RowSetResultSet(rs);
	}

	public ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException {
		RowSet rs = newRowSet(COLUMN_COLUMNS);
		// The table and view listing, with null types, decides which objects are scanned. Each
		// object listed costs one SELECT * on the server.
		ResultSet tables = getTables(catalog, schemaPattern, tableNamePattern, null);
		while (tables.next()) {
			String schema = tables.getString("TABLE_SCHEM");
			String table = tables.getString("TABLE_NAME");
			Statement stmt = connection.createStatement();
			try {
				// 只取字段信息, 记录留在服务器端, 关闭时释放
				ResultSet data = stmt.executeQuery("SELECT * FROM " + schema + "." + table);
				ResultSetMetaData md = data.getMetaData();
				for (int i = 1; i <= md.getColumnCount(); i ++) {
					com.hg.data.Field field = new com.hg.data.Field(md.getColumnName(i), md.getColumnType(i));
					if (matches(columnNamePattern, field.name)) {
						// i is the column's 1-based place in the SELECT * result, which counts
						// non-matching columns too.
						addColumn(rs, schema, table, field, i);
					}
				}
				data.close();
			} finally {
				stmt.close();
			}
		}
		return new RowSetResultSet(rs);
	}
}
