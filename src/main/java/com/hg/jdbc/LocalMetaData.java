/*
 * Answers JDBC catalog queries for a local connection by walking the session database's map from
 * schema name to DataSource, always in sorted name order. Each method filters names with the
 * inherited matches test, fills a RowSet made by newRowSet, and returns it wrapped in a
 * RowSetResultSet. Tables and views come from each DataSource's tables and views maps, and columns
 * come from a Table's columns list. The catalog argument is not used by any method here.
 */
package com.hg.jdbc;

import com.hg.data.Field;
import com.hg.data.RowSet;
import com.hg.sql.DataSource;
import com.hg.sql.Table;
import com.hg.util.HgException;
import com.hg.util.RemoteException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 本地连接的DatabaseMetaData, 目录信息直接取自会话所在数据库的模式.
*/
public class LocalMetaData extends BaseMetaData {

	public LocalMetaData(LocalConnection conn) {
		super(conn);
	}

	/**
	 * Read afresh on every call rather than cached in a field.
	 */
	private HashMap schemas() {
		return ((LocalConnection)connection).session.database.tables;
	}

	/**
	 * Copies the keys into a new list and sorts them in natural order, so every result is ordered
	 * by name; callers then cast the entries to String.
	 */
	private static ArrayList sortedNames(HashMap map) {
		ArrayList names = new ArrayList(map.keySet());
		Collections.sort(names);
		return names;
	}

	public ResultSet getSchemas() throws SQLException {
		return getSchemas(null, null);
	}

	public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException {
		RowSet rs = newRowSet(new String[] {"TABLE_SCHEM", "TABLE_CATALOG"});
		ArrayList names = sortedNames(schemas());
		try {
			for (int i = 0; i < names.size(); i ++) {
				// TABLE_CATALOG is never set, so that column stays at whatever newRowSet leaves in
				// it.
				if (matches(schemaPattern, (String)names.get(i))) {
					rs.add().set("TABLE_SCHEM", names.get(i));
				}
			}
		} catch (HgException e) {
			// Row-building errors are rethrown as RemoteException, with the original message and
			// stack text.
			throw new RemoteException(e.getMessage(), e.getStackTraceMsg());
		}
		return new RowSetResultSet(rs);
	}

	public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types) throws SQLException {
		RowSet rs = newRowSet(TABLE_COLUMNS);
		ArrayList names = sortedNames(schemas());
		for (int i = 0; i < names.size(); i ++) {
			String schema = (String)names.get(i);
			if (!matches(schemaPattern, schema)) {
				continue;
			}
			// Looked up again by the name just taken from the same map's keys.
			DataSource ds = (DataSource)schemas().get(schema);
			ArrayList tables = sortedNames(ds.tables);
			for (int j = 0; j < tables.size(); j ++) {
				if (matches(tableNamePattern, (String)tables.get(j))) {
					addTable(rs, schema, (String)tables.get(j), "TABLE", types);
				}
			}
			// Views are added after all of the schema's tables and each group is sorted
			// separately, so within a schema the rows are not in one combined name order.
			ArrayList views = sortedNames(ds.views);
			for (int j = 0; j < views.size(); j ++) {
				if (matches(tableNamePattern, (String)views.get(j))) {
					addTable(rs, schema, (String)views.get(j), "VIEW", types);
				}
			}
		}
		return new RowSetResultSet(rs);
	}

	public ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException {
		RowSet rs = newRowSet(COLUMN_COLUMNS);
		ArrayList names = sortedNames(schemas());
		for (int i = 0; i < names.size(); i ++) {
			String schema = (String)names.get(i);
			if (!matches(schemaPattern, schema)) {
				continue;
			}
			DataSource ds = (DataSource)schemas().get(schema);
			// Tables and views are merged into a copy so that both are walked in one sorted pass.
			// A view with the same name as a table replaces that table here, and values from both
			// maps are used as Table.
			HashMap all = new HashMap(ds.tables);
			all.putAll(ds.views);
			ArrayList tables = sortedNames(all);
			for (int j = 0; j < tables.size(); j ++) {
				if (!matches(tableNamePattern, (String)tables.get(j))) {
					continue;
				}
				Table table = (Table)all.get(tables.get(j));
				for (int k = 0; k < table.columns.size(); k ++) {
					Field field = (Field)table.columns.get(k);
					if (matches(columnNamePattern, field.name)) {
						// The position is k+1 in the full column list, not among the matching
						// columns: with columns A, B, C and a pattern matching only C, C is
						// reported at position 3.
						addColumn(rs, schema, (String)tables.get(j), field, k + 1);
					}
				}
			}
		}
		return new RowSetResultSet(rs);
	}
}
