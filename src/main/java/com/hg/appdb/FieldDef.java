/*
 * Holds one field definition of a dataset and converts it to and from F_-keyed maps and RowSets.
 * The map constructor and toMap use the same six keys, with type and notNull kept as strings in
 * the map; fromRowSet and toRowSet apply them row by row, so rows written by toRowSet can be read
 * back by fromRowSet.
 */
package com.hg.appdb;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.util.HgException;
import com.hg.util.MapValues;

import java.util.ArrayList;
import java.util.HashMap;
import java.sql.Types;

// @begin FieldDef.IMPL

/**
 * 字段设置值
 */
public class FieldDef {

    // @begin FieldDef.FIELDS

    /**
     * 数据集名称
     */
    public String dsName = "";

    /**
     * 字段名称
     */
    public String name = "";

    /**
     * 参照集名称
     */
    public String setName = "";

    /**
     * 类型
     */
    public int type = Types.VARCHAR;

    /**
     * 序列
     */
    public String sequence = "";

    /**
     * 非空
     */
    public boolean notNull = false;

    // @end FieldDef.FIELDS

    /**
     * 构造方法
     */
    public FieldDef() {
        // @begin FieldDef.FieldDef().define

        // @end FieldDef.FieldDef().define
    }

    /**
     * 构造方法
     *
     * @param params 对象属性
     */
    public FieldDef(HashMap params) {
        // @begin FieldDef.FieldDef(HashMap).define
        this.dsName = (String) params.get("F_DS_NAME");
        // Missing keys give null here rather than the empty-string defaults.
        this.name = (String) params.get("F_NAME");
        this.setName = (String) params.get("F_SET_NAME");
        // F_TYPE must be present and numeric, otherwise parseInt throws; "12" gives Types.VARCHAR.
        this.type = Integer.parseInt((String) params.get("F_TYPE"));
        // Sequence and not-null are optional and fall back to "" and false.
        this.sequence = MapValues.getString(params, "F_SEQUENCE", "");
        this.notNull = MapValues.getBoolean(params, "F_NOTNULL", false);
		// @end FieldDef.FieldDef(HashMap).define
    }

    /**
     * 属性表格式字段设置
     *
     * @return 对象属性
     */
	public HashMap toMap()
	{
	    // @begin FieldDef.toMap().define
	    HashMap map = new HashMap();
	    map.put("F_DS_NAME", this.dsName);
	    map.put("F_NAME", this.name);
	    map.put("F_SET_NAME", this.setName);
	    // The type is written as a decimal string so the map constructor can parse it back.
	    map.put("F_TYPE", String.valueOf(this.type));
	    map.put("F_SEQUENCE", this.sequence);
	    // notNull becomes "true" or "false".
	    map.put("F_NOTNULL", String.valueOf(this.notNull));
	    return map;
		// @end FieldDef.toMap().define
	}

    /**
     * RowSet转换为List格式字段设置
     *
     * @param rowset
     *            对象列表
     * @return 对象列表
     */
    public static ArrayList fromRowSet(RowSet rowset) throws HgException {
        // @begin FieldDef.fromRowSet(RowSet).define
        ArrayList data = new ArrayList();
        // Each row becomes one FieldDef, keeping row order.
        for (int i = 0; i < rowset.size(); i++) {
            Row row = rowset.get(i);
            data.add(new FieldDef(row.toMap()));
        }
        return data;
        // @end FieldDef.fromRowSet(RowSet).define
    }

    /**
     * List转换为RowSet格式字段设置
     *
     * @param fields
     *            对象列表
     * @return 对象列表
     */
    public static RowSet toRowSet(ArrayList fields) throws HgException {
        // @begin FieldDef.toRowSet(ArrayList).define
        ArrayList metaData = new ArrayList();
        // Every column is declared VARCHAR, matching toMap, which writes all values as strings.
        metaData.add(new Field("F_DS_NAME", Types.VARCHAR));
        metaData.add(new Field("F_NAME", Types.VARCHAR));
        metaData.add(new Field("F_SET_NAME", Types.VARCHAR));
        metaData.add(new Field("F_TYPE", Types.VARCHAR));
        metaData.add(new Field("F_SEQUENCE", Types.VARCHAR));
        metaData.add(new Field("F_NOTNULL", Types.VARCHAR));

        RowSet tb = new RowSet(metaData);
        for (int i = 0; i < fields.size(); i++) {
            FieldDef field = (FieldDef) fields.get(i);
            // Row values come from toMap, whose keys must match the column names declared above.
            tb.add(new Row(field.toMap()));
        }

        return tb;
        // @end FieldDef.toRowSet(ArrayList).define
    }

    // @begin FieldDef.METHODS

    // @end FieldDef.METHODS

}
// @end FieldDef.IMPL
