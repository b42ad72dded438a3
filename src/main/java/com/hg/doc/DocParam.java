/*
 * Holds one template parameter as public fields and converts it to and from a string map for
 * storage; getAttributes writes every field as text and setAttributes reads the same keys back.
 */
package com.hg.doc;

import com.hg.util.MapValues;

import java.util.HashMap;

/**
 * 模板参数：名称、标题、缺省值、输入方式、选项(可为"sql:"查询)、是否必填、排列次序。
 */
public class DocParam {

	public String name = "";
	public String caption = "";
	public String value = "";
	public String inputType = "";
	public String optionId = "";
	public boolean notNull = false;
	public int order = 0;

	public DocParam() {
	}

	public DocParam(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String toString() {
		return name;
	}

	/** 存取用的属性表 */
	public HashMap getAttributes() {
		HashMap m = new HashMap();
		m.put("name", name);
		m.put("caption", caption);
		m.put("value", value);
		m.put("inputType", inputType);
		// The key is "option", not the field name optionId; setAttributes reads the same key.
		m.put("option", optionId);
		// Boolean and int fields are stored as strings, e.g. "true" and "3", and are converted
		// back by getBoolean and getInt.
		m.put("notNull", String.valueOf(notNull));
		m.put("order", String.valueOf(order));
		return m;
	}

	/**
	 * Each read passes the field's current value as the third argument.
	 */
	public void setAttributes(HashMap m) {
		name = MapValues.getString(m, "name", name);
		caption = MapValues.getString(m, "caption", caption);
		value = MapValues.getString(m, "value", value);
		inputType = MapValues.getString(m, "inputType", inputType);
		optionId = MapValues.getString(m, "option", optionId);
		notNull = MapValues.getBoolean(m, "notNull", notNull);
		order = MapValues.getInt(m, "order", order);
	}
}
