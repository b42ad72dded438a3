/*
 * Describes a field of a dataset by its name, the dataset name and a java.sql.Types code, and
 * converts it to and from maps and RowSets. The type code defaults to VARCHAR and is carried as
 * text, e.g. Types.INTEGER (4) becomes "4".
 */
package com.hg.appdb;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.util.HgException;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;

public class FieldSpec {
	public String name = "";
	public String setName = "";
	public int type = Types.VARCHAR;

	public FieldSpec() {

	}

	public FieldSpec(HashMap map) {
		this.name = (String)map.get("F_NAME");						// 名称
		this.setName = (String)map.get("F_SET_NAME");				// 数据集
		// Throws NumberFormatException when F_TYPE is missing or is not an integer.
		this.type = Integer.parseInt((String)map.get("F_TYPE"));						// 字段类型
	}

	public HashMap toMap() {
		HashMap map = new HashMap();
		map.put("F_NAME", this.name);
		map.put("F_SET_NAME", this.setName);
		map.put("F_TYPE", String.valueOf(this.type));
		return map;
	}

	public static ArrayList fromRowSet(RowSet rs) throws HgException {
		ArrayList list = new ArrayList();
		for(int i=0; i<rs.size(); i++) {
			list.add(new FieldSpec(rs.get(i).toMap()));
		}
		return list;
	}

	public static RowSet toRowSet(ArrayList list) throws HgException {

		ArrayList cols = new ArrayList();
		cols.add(new Field("F_NAME", Types.VARCHAR));//名称
		cols.add(new Field("F_SET_NAME", Types.VARCHAR));//数据集
		// The type code column is VARCHAR because toMap stores the code as a string.
		cols.add(new Field("F_TYPE", Types.VARCHAR));//字段类型
		RowSet rs = new RowSet(cols);

		for(int i=0; i<list.size(); i++) {
			FieldSpec m = (FieldSpec)list.get(i);
			rs.add(new Row(m.toMap()));
		}

		return rs;
	}
}
