/*
 * A text run that only carries a skip width. paintLine advances by width instead of drawing it,
 * and the LineBox constructor leaves it out of the descent. width is written to and read from the
 * "width" attribute, so clones keep it.
 */
package com.hg.doc;

import com.hg.util.MapValues;

import java.util.HashMap;

/**
 * 强制换行：行中绕开障碍时插入，width为跳过的宽度。
 */
public class LineBreak extends TextRun2 {

	public int width;

	public LineBreak(XDoc doc) {
		super(doc);
	}

	public LineBreak(XDoc doc, HashMap attributes) {
		super(doc, attributes);
	}

	protected void initDefaults() {
		super.initDefaults();
		typeName = "br";
		width = 0;
	}

	protected ElementLayout cloneFor(XDoc doc) {
		return new LineBreak(doc, getAttributes());
	}

	public Object clone() {
		return new LineBreak(document, getAttributes());
	}

	public void setAttributes(HashMap map) {
		super.setAttributes(map);
		width = MapValues.getInt(map, "width", width);
	}

	public HashMap getAttributes() {
		HashMap map = super.getAttributes();
		map.put("width", String.valueOf(width));
		return map;
	}
}
