/*
 * Holds the text-file layout of a data source, its field and row separators, URL, charset and
 * name, and converts it to and from F_-keyed maps and RowSets. The map constructor and toMap use
 * the same six string keys without any parsing; fromRowSet and toRowSet apply them per row, so
 * rows written by toRowSet read back unchanged through fromRowSet.
 */
package com.hg.appdb;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.util.HgException;

import java.util.ArrayList;
import java.util.HashMap;
import java.sql.Types;

// @begin TextFormatDef.IMPL

/**
 * 文本格式设置值
 */
public class TextFormatDef {

    // @begin TextFormatDef.FIELDS

    /**
     * 数据源名称
     */
    public String dsName = "";

    /**
     * 字段分隔符
     */
    public String fieldSep = "";

    /**
     * 统一资源定位符
     */
    public String url = "";

    /**
     * 字符编码
     */
    public String charset = "";

    /**
     * 名称
     */
    public String name = "";

    /**
     * 换行分隔符
     */
    public String rowSep = "";

    // @end TextFormatDef.FIELDS

    /**
     * 构造方法
     */
    public TextFormatDef() {
        // @begin TextFormatDef.TextFormatDef().define

        // @end TextFormatDef.TextFormatDef().define
    }

    /**
     * 构造方法
     *
     * @param params 对象属性
     */
    public TextFormatDef(HashMap params) {
        // @begin TextFormatDef.TextFormatDef(HashMap).define
        this.dsName = (String) params.get("F_DS_NAME");
        // Each value is taken by a plain cast, so a missing key leaves null instead of the
        // empty-string default.
        this.fieldSep = (String) params.get("F_FIELD_SEP");
        this.url = (String) params.get("F_URL");
        this.charset = (String) params.get("F_CHARSET");
        this.name = (String) params.get("F_NAME");
        // The row separator is stored under F_ROW_SEP, matching toMap.
        this.rowSep = (String) params.get("F_ROW_SEP");
		// @end TextFormatDef.TextFormatDef(HashMap).define
    }

    /**
     * 属性表格式文本格式设置
     *
     * @return 对象属性
     */
	public HashMap toMap()
	{
	    // @begin TextFormatDef.toMap().define
	    HashMap map = new HashMap();
	    // Keys here must stay identical to those read in the map constructor and declared in
	    // toRowSet.
	    map.put("F_DS_NAME", this.dsName);
	    map.put("F_FIELD_SEP", this.fieldSep);
	    map.put("F_URL", this.url);
	    map.put("F_CHARSET", this.charset);
	    map.put("F_NAME", this.name);
	    map.put("F_ROW_SEP", this.rowSep);
	    return map;
		// @end TextFormatDef.toMap().define
	}

    /**
     * RowSet转换为List格式文本格式设置
     *
     * @param rowset
     *            对象列表
     * @return 对象列表
     */
    public static ArrayList fromRowSet(RowSet rowset) throws HgException {
        // @begin TextFormatDef.fromRowSet(RowSet).define
        ArrayList data = new ArrayList();
        // Each row becomes one TextFormatDef, in row order.
        for (int i = 0; i < rowset.size(); i++) {
            Row row = rowset.get(i);
            data.add(new TextFormatDef(row.toMap()));
        }
        return data;
        // @end TextFormatDef.fromRowSet(RowSet).define
    }

    /**
     * List转换为RowSet格式文本格式设置
     *
     * @param fields
     *            对象列表
     * @return 对象列表
     */
    public static RowSet toRowSet(ArrayList fields) throws HgException {
        // @begin TextFormatDef.toRowSet(ArrayList).define
        ArrayList metaData = new ArrayList();
        // All six columns are VARCHAR because every value is held as a string.
        metaData.add(new Field("F_DS_NAME", Types.VARCHAR));
        metaData.add(new Field("F_FIELD_SEP", Types.VARCHAR));
        metaData.add(new Field("F_URL", Types.VARCHAR));
        metaData.add(new Field("F_CHARSET", Types.VARCHAR));
        metaData.add(new Field("F_NAME", Types.VARCHAR));
        metaData.add(new Field("F_ROW_SEP", Types.VARCHAR));

        RowSet tb = new RowSet(metaData);
        for (int i = 0; i < fields.size(); i++) {
            TextFormatDef field = (TextFormatDef) fields.get(i);
            // Row values come from toMap, whose keys must match these column names.
            tb.add(new Row(field.toMap()));
        }

        return tb;
        // @end TextFormatDef.toRowSet(ArrayList).define
    }

    // @begin TextFormatDef.METHODS

    // @end TextFormatDef.METHODS

}
// @end TextFormatDef.IMPL
