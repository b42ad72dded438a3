/*
 * Holds a name and a URL string and converts them to and from maps keyed F_NAME and F_URL, and to
 * and from RowSets with those two VARCHAR columns, one record per row in the same order.
 */
package com.hg.appdb;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.util.HgException;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;

public class NameUrlRecord {
	public String name = "";
	public String url = "";

	public NameUrlRecord() {

	}

	public NameUrlRecord(HashMap map) {
		// Missing keys give null fields, and a non-string value throws ClassCastException.
		this.name = (String)map.get("F_NAME");
		this.url = (String)map.get("F_URL");
	}

	public HashMap toMap() {
		HashMap map = new HashMap();
		map.put("F_NAME", this.name);
		map.put("F_URL", this.url);
		return map;
	}

	public static ArrayList fromRowSet(RowSet rs) throws HgException {
		ArrayList list = new ArrayList();
		for(int i=0; i<rs.size(); i++) {
			list.add(new NameUrlRecord(rs.get(i).toMap()));
		}
		return list;
	}

	/**
	 * Every list item must be a NameUrlRecord; toMap supplies both keys for each row.
	 */
	public static RowSet toRowSet(ArrayList list) throws HgException {

		ArrayList cols = new ArrayList();
		cols.add(new Field("F_NAME", Types.VARCHAR));//名称
		cols.add(new Field("F_URL", Types.VARCHAR));
		RowSet rs = new RowSet(cols);

		for(int i=0; i<list.size(); i++) {
			NameUrlRecord m = (NameUrlRecord)list.get(i);
			rs.add(new Row(m.toMap()));
		}

		return rs;
	}
}
