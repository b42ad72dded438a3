/*
 * Describes one computed field of a dataset, holding its expression alongside the usual field
 * settings, and converts it to and from F_-keyed maps and RowSets. The map constructor reads the
 * same seven keys that toMap writes, with type and notNull kept as strings in the map; fromRowSet
 * and toRowSet apply these per row, so a list stored with toRowSet reads back through fromRowSet.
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

// @begin FieldExprDef.IMPL

/**
 * 计算字段元素
 */
public class FieldExprDef {

    // @begin FieldExprDef.FIELDS

    /**
     * 数据集名称
     */
    public String dsName = "";

    /**
     * 字段名称
     */
    public String name = "";

    /**
     * 计算表达式
     */
    public String fieldExpr = "";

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

    // @end FieldExprDef.FIELDS

    /**
     * 构造方法
     */
    public FieldExprDef() {
        // @begin FieldExprDef.FieldExprDef().define

        // @end FieldExprDef.FieldExprDef().define
    }

    /**
     * 构造方法
     *
     * @param params 对象属性
     */
    public FieldExprDef(HashMap params) {
        // @begin FieldExprDef.FieldExprDef(HashMap).define
        this.dsName = (String) params.get("F_DS_NAME");
        // Missing keys give null here instead of the empty-string defaults.
        this.name = (String) params.get("F_NAME");
        // The expression is stored under F_FIELD_EXP, the same key toMap and toRowSet use.
        this.fieldExpr = (String) params.get("F_FIELD_EXP");
        this.setName = (String) params.get("F_SET_NAME");
        // F_TYPE must be present and numeric or parseInt throws; "12" gives Types.VARCHAR.
        this.type = Integer.parseInt((String) params.get("F_TYPE"));
        // Sequence and not-null are optional, falling back to "" and false.
        this.sequence = MapValues.getString(params, "F_SEQUENCE", "");
        this.notNull = MapValues.getBoolean(params, "F_NOTNULL", false);
		// @end FieldExprDef.FieldExprDef(HashMap).define
    }

    /**
     * 属性表格式计算字段元素
     *
     * @return 对象属性
     */
	public HashMap toMap()
	{
	    // @begin FieldExprDef.toMap().define
	    HashMap map = new HashMap();
	    map.put("F_DS_NAME", this.dsName);
	    map.put("F_NAME", this.name);
	    map.put("F_FIELD_EXP", this.fieldExpr);
	    map.put("F_SET_NAME", this.setName);
	    // Type is written as a decimal string so the map constructor can parse it back.
	    map.put("F_TYPE", String.valueOf(this.type));
	    map.put("F_SEQUENCE", this.sequence);
	    // notNull becomes "true" or "false".
	    map.put("F_NOTNULL", String.valueOf(this.notNull));
	    return map;
		// @end FieldExprDef.toMap().define
	}

    /**
     * RowSet转换为List格式计算字段元素
     *
     * @param rowset
     *            对象列表
     * @return 对象列表
     */
    public static ArrayList fromRowSet(RowSet rowset) throws HgException {
        // @begin FieldExprDef.fromRowSet(RowSet).define
        ArrayList data = new ArrayList();
        // One FieldExprDef per row, in row order.
        for (int i = 0; i < rowset.size(); i++) {
            Row row = rowset.get(i);
            data.add(new FieldExprDef(row.toMap()));
        }
        return data;
        // @end FieldExprDef.fromRowSet(RowSet).define
    }

    /**
     * List转换为RowSet格式计算字段元素
     *
     * @param fields
     *            对象列表
     * @return 对象列表
     */
    public static RowSet toRowSet(ArrayList fields) throws HgException {
        // @begin FieldExprDef.toRowSet(ArrayList).define
        ArrayList metaData = new ArrayList();
        // All seven columns are VARCHAR, matching the string values toMap produces.
        metaData.add(new Field("F_DS_NAME", Types.VARCHAR));
        metaData.add(new Field("F_NAME", Types.VARCHAR));
        metaData.add(new Field("F_FIELD_EXP", Types.VARCHAR));
        metaData.add(new Field("F_SET_NAME", Types.VARCHAR));
        metaData.add(new Field("F_TYPE", Types.VARCHAR));
        metaData.add(new Field("F_SEQUENCE", Types.VARCHAR));
        metaData.add(new Field("F_NOTNULL", Types.VARCHAR));

        RowSet tb = new RowSet(metaData);
        for (int i = 0; i < fields.size(); i++) {
            FieldExprDef field = (FieldExprDef) fields.get(i);
            // Row values come from toMap, whose keys must match the column names declared above.
            tb.add(new Row(field.toMap()));
        }

        return tb;
        // @end FieldExprDef.toRowSet(ArrayList).define
    }

    // @begin FieldExprDef.METHODS

    // @end FieldExprDef.METHODS

}
// @end FieldExprDef.IMPL
