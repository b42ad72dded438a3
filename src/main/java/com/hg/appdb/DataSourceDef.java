package com.hg.appdb;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.util.HgException;

import java.util.ArrayList;
import java.util.HashMap;
import java.sql.Types;

// @begin DataSourceDef.IMPL

/**
 * 数据源信息
 */
public class DataSourceDef {

    // @begin DataSourceDef.FIELDS

    /**
     * 数据源名称
     */
    public String dsName = "";

    /**
     * 名称
     */
    public String name = "";

    /**
     * 统一资源定位符
     */
    public String url = "";

    // @end DataSourceDef.FIELDS

    /**
     * 构造方法
     */
    public DataSourceDef() {
        // @begin DataSourceDef.DataSourceDef().define

        // @end DataSourceDef.DataSourceDef().define
    }

    /**
     * 构造方法
     *
     * @param params 对象属性
     */
    public DataSourceDef(HashMap params) {
        // @begin DataSourceDef.DataSourceDef(HashMap).define
        this.dsName = (String) params.get("F_DS_NAME");
        // Missing keys leave fields null instead of "".
        this.url = (String) params.get("F_URL");
        this.name = (String) params.get("F_NAME");
		// @end DataSourceDef.DataSourceDef(HashMap).define
    }

    /**
     * 属性表格式数据源信息
     *
     * @return 对象属性
     */
	public HashMap toMap()
	{
	    // @begin DataSourceDef.toMap().define
	    HashMap map = new HashMap();
	    // Keys must match the columns declared in toRowSet.
	    map.put("F_DS_NAME", this.dsName);
	    map.put("F_URL", this.url);
	    map.put("F_NAME", this.name);
	    return map;
		// @end DataSourceDef.toMap().define
	}

    /**
     * RowSet转换为List格式数据源信息
     *
     * @param rowset
     *            对象列表
     * @return 对象列表
     */
    public static ArrayList fromRowSet(RowSet rowset) throws HgException {
        // @begin DataSourceDef.fromRowSet(RowSet).define
        ArrayList data = new ArrayList();
        // An empty RowSet gives an empty list.
        for (int i = 0; i < rowset.size(); i++) {
            Row row = rowset.get(i);
            data.add(new DataSourceDef(row.toMap()));
        }
        return data;
        // @end DataSourceDef.fromRowSet(RowSet).define
    }

    /**
     * List转换为RowSet格式数据源信息
     *
     * @param fields
     *            对象列表
     * @return 对象列表
     */
    public static RowSet toRowSet(ArrayList fields) throws HgException {
        // @begin DataSourceDef.toRowSet(ArrayList).define
        ArrayList metaData = new ArrayList();
        metaData.add(new Field("F_DS_NAME", Types.VARCHAR));
        metaData.add(new Field("F_URL", Types.VARCHAR));
        metaData.add(new Field("F_NAME", Types.VARCHAR));

        // Elements must be DataSourceDef instances or the cast fails.
        RowSet tb = new RowSet(metaData);
        for (int i = 0; i < fields.size(); i++) {
            DataSourceDef field = (DataSourceDef) fields.get(i);
            tb.add(new Row(field.toMap()));
        }

        return tb;
        // @end DataSourceDef.toRowSet(ArrayList).define
    }

    // @begin DataSourceDef.METHODS

    // @end DataSourceDef.METHODS

}
// @end DataSourceDef.IMPL
