/*
 * Wraps a single name and converts it to and from a one-key map under F_NAME and a one-column
 * RowSet, with one row per record in list order.
 */
package com.hg.appdb;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.util.HgException;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;

public class NameRecord {
	public String name = "";

	public NameRecord() {

	}

	public NameRecord(HashMap map) {
		// A map without F_NAME leaves name null rather than empty.
		this.name = (String)map.get("F_NAME");
	}

	public HashMap toMap() {
		HashMap map = new HashMap();
		map.put("F_NAME", this.name);
		return map;
	}

	public static ArrayList fromRowSet(RowSet rs) throws HgException {
		ArrayList list = new ArrayList();
		for(int i=0; i<rs.size(); i++) {
			list.add(new NameRecord(rs.get(i).toMap()));
		}
		return list;
	}

	/**
	 * Every list item must be a NameRecord; an empty list gives a RowSet that has the column but
	 * no rows.
	 */
	public static RowSet toRowSet(ArrayList list) throws HgException {

		ArrayList cols = new ArrayList();
		cols.add(new Field("F_NAME", Types.VARCHAR));//名称
		RowSet rs = new RowSet(cols);

		for(int i=0; i<list.size(); i++) {
			NameRecord m = (NameRecord)list.get(i);
			rs.add(new Row(m.toMap()));
		}

		return rs;
	}
}
