/*
 * Holds metadata for one field as plain strings: its name, data source, dataset, type and source.
 * It converts the record to and from maps keyed with F_ names. fromRowSet and toRowSet apply that
 * map conversion to every row, keeping row order in both directions.
 */
package com.hg.appdb;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.util.HgException;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;

public class FieldMeta {
	public String name = "";
	public String dsName = "";
	public String setName = "";
	public String type = "";
	public String source = "";

	public FieldMeta() {

	}

	/**
	 * Values are cast straight to String, so a non-string value throws ClassCastException and a
	 * missing key leaves the field null.
	 */
	public FieldMeta(HashMap map) {
		this.dsName = (String)map.get("F_DS_NAME");					// 数据源定义
		this.name = (String)map.get("F_NAME");						// 名称
		this.setName = (String)map.get("F_SET_NAME");				// 数据集
		this.type = (String)map.get("F_TYPE");						// 字段类型
		this.source = (String)map.get("F_SOURCE");					// 字段来源
	}

	public HashMap toMap() {
		HashMap map = new HashMap();
		map.put("F_DS_NAME", this.dsName);
		map.put("F_NAME", this.name);
		map.put("F_SET_NAME", this.setName);
		map.put("F_TYPE", this.type);
		map.put("F_SOURCE", this.source);
		return map;
	}

	/**
	 * An empty RowSet returns an empty list.
	 */
	public static ArrayList fromRowSet(RowSet rs) throws HgException {
		ArrayList list = new ArrayList();
		for(int i=0; i<rs.size(); i++) {
			list.add(new FieldMeta(rs.get(i).toMap()));
		}
		return list;
	}

	/**
	 * All five columns are VARCHAR, which matches the strings toMap stores; every list item must
	 * be a FieldMeta.
	 */
	public static RowSet toRowSet(ArrayList list) throws HgException {

		ArrayList cols = new ArrayList();
		cols.add(new Field("F_DS_NAME", Types.VARCHAR));//数据源定义
		cols.add(new Field("F_NAME", Types.VARCHAR));//名称
		cols.add(new Field("F_SET_NAME", Types.VARCHAR));//数据集
		cols.add(new Field("F_TYPE", Types.VARCHAR));//字段类型
		cols.add(new Field("F_SOURCE", Types.VARCHAR));//字段来源
		RowSet rs = new RowSet(cols);

		for(int i=0; i<list.size(); i++) {
			FieldMeta m = (FieldMeta)list.get(i);
			rs.add(new Row(m.toMap()));
		}

		return rs;
	}
}
