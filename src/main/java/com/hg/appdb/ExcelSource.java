/*
 * Describes a spreadsheet data source: its data source name, name, location, sheet index, and the
 * row and column where reading starts. It converts that description to and from maps and RowSets.
 * The three numbers are stored in the map as text and parsed back as ints, so a map must carry
 * numeric text under all three of those keys.
 */
package com.hg.appdb;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.util.HgException;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;

public class ExcelSource {
	public String dsName = "";
	public String name = "";
	public String url = "";
	public int sheetIndex = 0;
	public int beginRow = 0;
	public int beginColumn = 0;

	public ExcelSource() {

	}

	public ExcelSource(HashMap map) {
		this.dsName = (String)map.get("F_DS_NAME");					// 数据源定义
		this.url = (String)map.get("F_URL");							// 统一资源定位符
		this.name = (String)map.get("F_NAME");						// 名称
		// Integer.parseInt throws NumberFormatException when a value is missing or not a whole
		// number, e.g. null or "1.0".
		this.sheetIndex = Integer.parseInt((String)map.get("F_SHEET_INDEX"));				// sheet序号
		this.beginRow = Integer.parseInt((String)map.get("F_BEGIN_ROW"));						// 开始读取行
		this.beginColumn = Integer.parseInt((String)map.get("F_BEGIN_COLUMN"));						// 开始读取列
	}

	public HashMap toMap() {
		HashMap map = new HashMap();
		map.put("F_DS_NAME", this.dsName);
		map.put("F_URL", this.url);
		map.put("F_NAME", this.name);
		// Numbers are stored as text, e.g. a sheetIndex of 2 becomes "2", which is the form the
		// map constructor parses back.
		map.put("F_SHEET_INDEX", String.valueOf(this.sheetIndex));
		map.put("F_BEGIN_ROW", String.valueOf(this.beginRow));
		map.put("F_BEGIN_COLUMN", String.valueOf(this.beginColumn));
		return map;
	}

	/**
	 * Builds one ExcelSource per row in row order through the map constructor, so any row with a
	 * bad number stops the whole conversion.
	 */
	public static ArrayList fromRowSet(RowSet rs) throws HgException {
		ArrayList list = new ArrayList();
		for(int i=0; i<rs.size(); i++) {
			list.add(new ExcelSource(rs.get(i).toMap()));
		}
		return list;
	}

	/**
	 * Builds a RowSet whose six columns follow the keys toMap writes, with one row per list item
	 * in list order.
	 */
	public static RowSet toRowSet(ArrayList list) throws HgException {

		ArrayList cols = new ArrayList();
		cols.add(new Field("F_DS_NAME", Types.VARCHAR));//数据源定义
		cols.add(new Field("F_URL", Types.VARCHAR));
		cols.add(new Field("F_NAME", Types.VARCHAR));//名称
		cols.add(new Field("F_SHEET_INDEX", Types.INTEGER));				// sheet序号
		cols.add(new Field("F_BEGIN_ROW", Types.INTEGER));						// 开始读取行
		cols.add(new Field("F_BEGIN_COLUMN", Types.INTEGER));						// 开始读取列
		RowSet rs = new RowSet(cols);

		for(int i=0; i<list.size(); i++) {
			ExcelSource m = (ExcelSource)list.get(i);
			rs.add(new Row(m.toMap()));
		}

		return rs;
	}
}
