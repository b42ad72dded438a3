/*
 * Turns each row of the JDBC_DATASOURCE result set into a record of connection settings. Each
 * value is read by column key: F_NAME, F_DRIVER, F_URL, F_USER, F_PASS for the password, F_SCHEMA,
 * and F_LOAD_TYPE, which is kept as text. A missing key leaves "" in place of null.
 */
package com.hg.appdb;

import com.hg.data.RowSet;
import com.hg.util.HgException;
import com.hg.util.MapValues;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * JDBC模式记录（JDBC_DATASOURCE）
 */
public class JdbcDatasourceRecord {
	public String name = "";
	public String driver = "";
	public String url = "";
	public String user = "";
	public String password = "";
	public String schema = "";
	public String loadType = "";

	public JdbcDatasourceRecord(HashMap map) {
		this.name = MapValues.getString(map, "F_NAME", "");
		this.driver = MapValues.getString(map, "F_DRIVER", "");
		this.url = MapValues.getString(map, "F_URL", "");
		this.user = MapValues.getString(map, "F_USER", "");
		this.password = MapValues.getString(map, "F_PASS", "");
		this.schema = MapValues.getString(map, "F_SCHEMA", "");
		this.loadType = MapValues.getString(map, "F_LOAD_TYPE", "");
	}

	/**
	 * Keeps row order; an empty RowSet gives an empty list.
	 */
	public static ArrayList fromRowSet(RowSet rs) throws HgException {
		ArrayList list = new ArrayList();
		for (int i = 0; i < rs.size(); i++) {
			list.add(new JdbcDatasourceRecord(rs.get(i).toMap()));
		}
		return list;
	}
}
