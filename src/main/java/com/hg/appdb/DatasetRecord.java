/*
 * Turns each row of a registry result set into a record holding a name from F_NAME and a file or
 * table from F_TABLE, with "" for any missing key.
 */
package com.hg.appdb;

import com.hg.data.RowSet;
import com.hg.util.HgException;
import com.hg.util.MapValues;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 数据集登记记录（SYS_DATASET、JDBC_DATASET）：名称及对应的文件或表
 */
public class DatasetRecord {
	public String name = "";
	public String file = "";

	public DatasetRecord(HashMap map) {
		this.name = MapValues.getString(map, "F_NAME", "");
		this.file = MapValues.getString(map, "F_TABLE", "");
	}

	/**
	 * Keeps row order; an empty RowSet gives an empty list.
	 */
	public static ArrayList fromRowSet(RowSet rs) throws HgException {
		ArrayList list = new ArrayList();
		for (int i = 0; i < rs.size(); i++) {
			list.add(new DatasetRecord(rs.get(i).toMap()));
		}
		return list;
	}
}
