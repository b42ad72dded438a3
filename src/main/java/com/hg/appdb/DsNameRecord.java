/*
 * Pairs a data source name with an object name and converts the pair to and from maps keyed
 * F_DS_NAME and F_NAME. fromRowSet and toRowSet apply that map conversion to each row in order, so
 * both directions use the same keys.
 */
package com.hg.appdb;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.util.HgException;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;

public class DsNameRecord {
	public String dsName = "";
	public String name = "";

	public DsNameRecord() {

	}

	public DsNameRecord(HashMap map) {
		// Missing keys leave these fields null rather than the empty-string defaults.
		this.dsName = (String)map.get("F_DS_NAME");
		this.name = (String)map.get("F_NAME");
	}

	public HashMap toMap() {
		HashMap map = new HashMap();
		map.put("F_DS_NAME", this.dsName);
		map.put("F_NAME", this.name);
		return map;
	}

	/**
	 * Keeps row order; an empty RowSet gives an empty list.
	 */
	public static ArrayList fromRowSet(RowSet rs) throws HgException {
		ArrayList list = new ArrayList();
		for(int i=0; i<rs.size(); i++) {
			list.add(new DsNameRecord(rs.get(i).toMap()));
		}
		return list;
	}

	/**
	 * Every list item must be a DsNameRecord or the cast throws ClassCastException.
	 */
	public static RowSet toRowSet(ArrayList list) throws HgException {

		ArrayList cols = new ArrayList();
		cols.add(new Field("F_DS_NAME", Types.VARCHAR));//数据源定义
		cols.add(new Field("F_NAME", Types.VARCHAR));//名称
		RowSet rs = new RowSet(cols);

		for(int i=0; i<list.size(); i++) {
			DsNameRecord m = (DsNameRecord)list.get(i);
			rs.add(new Row(m.toMap()));
		}

		return rs;
	}
}
