package com.hg.appdb;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.util.HgException;

import java.util.ArrayList;
import java.util.HashMap;
import java.sql.Types;

// @begin FileSourceDef.IMPL

/**
 * 文件数据源
 */
public class FileSourceDef {

    // @begin FileSourceDef.FIELDS

    /**
     * 名称
     */
    public String name = "";

    /**
     * 统一资源定位符
     */
    public String url = "";

    /**
     * 字符编码
     */
    public String charset = "";

    // @end FileSourceDef.FIELDS

    /**
     * 构造方法
     */
    public FileSourceDef() {
        // @begin FileSourceDef.FileSourceDef().define

        // @end FileSourceDef.FileSourceDef().define
    }

    /**
     * 构造方法
     *
     * @param params 对象属性
     */
    public FileSourceDef(HashMap params) {
        // @begin FileSourceDef.FileSourceDef(HashMap).define
        this.name = (String) params.get("F_NAME");
        // A missing key leaves the field null instead of "".
        this.url = (String) params.get("F_URL");
        this.charset = (String) params.get("F_CHARSET");
		// @end FileSourceDef.FileSourceDef(HashMap).define
    }

    /**
     * 属性表格式文件数据源
     *
     * @return 对象属性
     */
	public HashMap toMap()
	{
	    // @begin FileSourceDef.toMap().define
	    HashMap map = new HashMap();
	    // Keys must match the columns declared in toRowSet.
	    map.put("F_NAME", this.name);
	    map.put("F_URL", this.url);
	    map.put("F_CHARSET", this.charset);
	    return map;
		// @end FileSourceDef.toMap().define
	}

    /**
     * RowSet转换为List格式文件数据源
     *
     * @param rowset
     *            对象列表
     * @return 对象列表
     */
    public static ArrayList fromRowSet(RowSet rowset) throws HgException {
        // @begin FileSourceDef.fromRowSet(RowSet).define
        ArrayList data = new ArrayList();
        // An empty RowSet gives an empty list.
        for (int i = 0; i < rowset.size(); i++) {
            Row row = rowset.get(i);
            data.add(new FileSourceDef(row.toMap()));
        }
        return data;
        // @end FileSourceDef.fromRowSet(RowSet).define
    }

    /**
     * List转换为RowSet格式文件数据源
     *
     * @param fields
     *            对象列表
     * @return 对象列表
     */
    public static RowSet toRowSet(ArrayList fields) throws HgException {
        // @begin FileSourceDef.toRowSet(ArrayList).define
        ArrayList metaData = new ArrayList();
        // All three columns are VARCHAR (type 12).
        metaData.add(new Field("F_NAME", Types.VARCHAR));
        metaData.add(new Field("F_URL", Types.VARCHAR));
        metaData.add(new Field("F_CHARSET", Types.VARCHAR));

        // Elements must be FileSourceDef instances or the cast fails.
        RowSet tb = new RowSet(metaData);
        for (int i = 0; i < fields.size(); i++) {
            FileSourceDef field = (FileSourceDef) fields.get(i);
            tb.add(new Row(field.toMap()));
        }

        return tb;
        // @end FileSourceDef.toRowSet(ArrayList).define
    }

    // @begin FileSourceDef.METHODS

    // @end FileSourceDef.METHODS

}
// @end FileSourceDef.IMPL
