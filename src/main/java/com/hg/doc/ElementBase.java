/*
 * Abstract base for data-driven elements. It adds a layoutMode attribute round-tripped through the
 * attribute map and an expand step that subclasses implement to produce the result element for a
 * session. resolve simply delegates to expand, and totalWidth and totalHeight are exposed by name
 * through getResolved.
 */
package com.hg.doc;

import com.hg.sql.Session;
import com.hg.util.HgException;
import com.hg.util.MapValues;

import java.util.HashMap;

/**
 * 数据图元的基类：运行时按数据展开(expand)。layoutMode 0为各行纵向排列，1为横向排列，2为都放在原点，3为内容直接并入所在段落。
 */
public abstract class ElementBase extends DocElement {

	public int layoutMode;
	/** 展开中的当前行 */
	public int rowIndex;
	/** 展开后的总宽度和总高度 */
	public int totalWidth;
	public int totalHeight;

	public ElementBase(XDoc doc) {
		super(doc);
	}

	public ElementBase(XDoc doc, HashMap attributes) {
		super(doc, attributes);
	}

	protected void initDefaults() {
		super.initDefaults();
		layoutMode = 0;
	}

	public void setAttributes(HashMap map) {
		super.setAttributes(map);
		layoutMode = MapValues.getInt(map, "layoutMode", layoutMode);
	}

	public HashMap getAttributes() {
		HashMap map = super.getAttributes();
		map.put("layoutMode", String.valueOf(layoutMode));
		// Extra attributes go in last and override keys of the same name.
		map.putAll(extraAttributes);
		return map;
	}

	/**
	 * 按数据展开为结果图元
	 */
	public abstract ElementLayout expand(Session session) throws HgException;

	public ElementLayout resolve(Session session) throws HgException {
		return expand(session);
	}

	/** 当前行的字段值 */
	public Object getFieldValue(String name) {
		return getResolved(name);
	}

	/** n行数、i行号等特殊值，其它名称取字段值 */
	protected Object getSpecialValue(String name) {
		return getFieldValue(name);
	}

	protected Object getResolved(String name) {
		// These two names return the expanded size as a Long; every other name defers to the
		// superclass.
		if (name.equals("totalWidth")) return new Long(totalWidth);
		if (name.equals("totalHeight")) return new Long(totalHeight);
		return super.getResolved(name);
	}
}
