/*
 * Describes an XML data source, where its file lives, its charset, the row and container element
 * names and the XPath of the rows, and converts it to and from F_-keyed maps and RowSets. The map
 * constructor and toMap share the same seven string keys with no parsing; fromRowSet and toRowSet
 * apply them per row, so rows produced by toRowSet read back unchanged through fromRowSet.
 */
package com.hg.appdb;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.util.HgException;

import java.util.ArrayList;
import java.util.HashMap;
import java.sql.Types;

// @begin XmlDataSourceDef.IMPL

/**
 * Xml数据源设置值
 */
public class XmlDataSourceDef {

    // @begin XmlDataSourceDef.FIELDS

    /**
     * 数据源名称
     */
    public String dsName = "";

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
     * 数据元素名
     */
    public String rowElement = "";

    /**
     * 容器元素名
     */
    public String tableElement = "";

    /**
     * 数据所在XPath
     */
    public String rowXpath = "";

    // @end XmlDataSourceDef.FIELDS

    /**
     * 构造方法
     */
    public XmlDataSourceDef() {
        // @begin XmlDataSourceDef.XmlDataSourceDef().define

        // @end XmlDataSourceDef.XmlDataSourceDef().define
    }

    /**
     * 构造方法
     *
     * @param params 对象属性
     */
    public XmlDataSourceDef(HashMap params) {
        // @begin XmlDataSourceDef.XmlDataSourceDef(HashMap).define
        this.dsName = (String) params.get("F_DS_NAME");
        // Values are taken by plain cast, so a missing key leaves null rather than the
        // empty-string default.
        this.url = (String) params.get("F_URL");
        this.charset = (String) params.get("F_CHARSET");
        this.name = (String) params.get("F_NAME");
        // The element names are stored under the short keys F_ROW_EL and F_TAB_EL.
        this.rowElement = (String) params.get("F_ROW_EL");
        this.tableElement = (String) params.get("F_TAB_EL");
        // The row XPath is kept as given, with no checking here.
        this.rowXpath = (String) params.get("F_ROW_XPATH");
		// @end XmlDataSourceDef.XmlDataSourceDef(HashMap).define
    }

    /**
     * 属性表格式Xml数据源设置
     *
     * @return 对象属性
     */
	public HashMap toMap()
	{
	    // @begin XmlDataSourceDef.toMap().define
	    HashMap map = new HashMap();
	    // These seven keys must stay identical to those read in the map constructor and declared
	    // in toRowSet.
	    map.put("F_DS_NAME", this.dsName);
	    map.put("F_URL", this.url);
	    map.put("F_CHARSET", this.charset);
	    map.put("F_NAME", this.name);
	    map.put("F_ROW_EL", this.rowElement);
	    map.put("F_TAB_EL", this.tableElement);
	    map.put("F_ROW_XPATH", this.rowXpath);
	    return map;
		// @end XmlDataSourceDef.toMap().define
	}

    /**
     * RowSet转换为List格式Xml数据源设置
     *
     * @param rowset
     *            对象列表
     * @return 对象列表
     */
    public static ArrayList fromRowSet(RowSet rowset) throws HgException {
        // @begin XmlDataSourceDef.fromRowSet(RowSet).define
        ArrayList data = new ArrayList();
        // Each row becomes one XmlDataSourceDef, in row order.
        for (int i = 0; i < rowset.size(); i++) {
            Row row = rowset.get(i);
            data.add(new XmlDataSourceDef(row.toMap()));
        }
        return data;
        // @end XmlDataSourceDef.fromRowSet(RowSet).define
    }

    /**
     * List转换为RowSet格式Xml数据源设置
     *
     * @param fields
     *            对象列表
     * @return 对象列表
     */
    public static RowSet toRowSet(ArrayList fields) throws HgException {
        // @begin XmlDataSourceDef.toRowSet(ArrayList).define
        ArrayList metaData = new ArrayList();
        // All seven columns are VARCHAR since every value is a string.
        metaData.add(new Field("F_DS_NAME", Types.VARCHAR));
        metaData.add(new Field("F_URL", Types.VARCHAR));
        metaData.add(new Field("F_CHARSET", Types.VARCHAR));
        metaData.add(new Field("F_NAME", Types.VARCHAR));
        metaData.add(new Field("F_ROW_EL", Types.VARCHAR));
        metaData.add(new Field("F_TAB_EL", Types.VARCHAR));
        metaData.add(new Field("F_ROW_XPATH", Types.VARCHAR));

        RowSet tb = new RowSet(metaData);
        for (int i = 0; i < fields.size(); i++) {
            XmlDataSourceDef field = (XmlDataSourceDef) fields.get(i);
            // Row values come from toMap, whose keys must match these column names.
            tb.add(new Row(field.toMap()));
        }

        return tb;
        // @end XmlDataSourceDef.toRowSet(ArrayList).define
    }

    // @begin XmlDataSourceDef.METHODS

    // @end XmlDataSourceDef.METHODS

}
// @end XmlDataSourceDef.IMPL
