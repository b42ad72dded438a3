/*
 * Turns each row of the USER result set into a record of name (F_NAME), password (F_PASS) and
 * schema (F_DS_NAME), using "" for any missing key.
 */
package com.hg.appdb;

import com.hg.data.RowSet;
import com.hg.util.HgException;
import com.hg.util.MapValues;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 用户记录（USER）
 */
public class UserRecord {
	public String name = "";
	public String password = "";
	public String schema = "";

	public UserRecord(HashMap map) {
		this.name = MapValues.getString(map, "F_NAME", "");
		this.password = MapValues.getString(map, "F_PASS", "");
		this.schema = MapValues.getString(map, "F_DS_NAME", "");
	}

	/**
	 * Keeps row order; an empty RowSet gives an empty list.
	 */
	public static ArrayList fromRowSet(RowSet rs) throws HgException {
		ArrayList list = new ArrayList();
		for (int i = 0; i < rs.size(); i++) {
			list.add(new UserRecord(rs.get(i).toMap()));
		}
		return list;
	}
}
