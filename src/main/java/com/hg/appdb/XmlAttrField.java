package com.hg.appdb;

import com.hg.data.Field;

// @begin XmlAttrField.IMPL

/**
 * XML数据集字段数据项
 */
public class XmlAttrField extends Field {

    // @begin XmlAttrField.FIELDS
    /**
     * 元素
     */
    public static final int TYPE_ELEMENT = 1;

    /**
     * 属性
     */
    public static final int TYPE_ROW_ATTRIBUTE = 2;

    /**
     * 元素属性
     */
    public static final int TYPE_ELE_ATTRIBUTE = 3;

    /**
     * One of TYPE_ELEMENT, TYPE_ROW_ATTRIBUTE or TYPE_ELE_ATTRIBUTE; defaults to an element.
     */
    public int kind = TYPE_ELEMENT; // 字段的定义类型
    public String xmlName = ""; // 字段名
    public String extra = "";

    // @end XmlAttrField.FIELDS

    /**
     * 构造方法
     */
    public XmlAttrField(String name, String xmlName) {
        // @begin XmlAttrField.XmlAttrField(String,String).define
        this.name = name;
        // This constructor does not call a Field constructor with arguments, so only name and
        // xmlName are set; the logical name may differ from the XML name.
        this.xmlName = xmlName;
        // @end XmlAttrField.XmlAttrField(String,String).define
    }

    /**
     * 构造方法
     *
     * @param xmlName
     *            字段名
     */
    public XmlAttrField(String xmlName) {
        // @begin XmlAttrField.XmlAttrField(String).define
        super(xmlName);
        // Here the XML name is also used as the field name.
        this.xmlName = xmlName;
        // @end XmlAttrField.XmlAttrField(String).define
    }

    /**
     * 构造方法
     *
     * @param xmlName
     *            字段名
     * @param type
     *            数据类型
     */
    public XmlAttrField(String xmlName, int type) {
        // @begin XmlAttrField.XmlAttrField(String,int).define
        super(xmlName, type);
        this.xmlName = xmlName;
        // @end XmlAttrField.XmlAttrField(String,int).define
    }

    /**
     * 取类型
     *
     * @param type
     *            字段类型
     * @return 类型值
     */
	public static int typeOf(String type)
	{
	    // @begin XmlAttrField.typeOf(String).define
	    if (type.equals("ROW_ATTRIBUTE")) {
	        // Matching is exact and case-sensitive; any other string, including "", maps to
	        // TYPE_ELEMENT. A null argument throws NullPointerException.
	        return TYPE_ROW_ATTRIBUTE;
	    } else if (type.equals("ELE_ATTRIBUTE")) {
	        return TYPE_ELE_ATTRIBUTE;
	    } else {
	        return TYPE_ELEMENT;
	    }
		// @end XmlAttrField.typeOf(String).define
	}
    // @begin XmlAttrField.METHODS

    // @end XmlAttrField.METHODS

}
// @end XmlAttrField.IMPL
