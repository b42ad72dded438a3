/*
 * Holds the paper size and four margins as plain ints, derives the content area from them, and
 * converts to and from a string map for storage. getTop and getLeft give the content origin, which
 * is the top and left margins. clone copies all six fields through the full constructor.
 */
package com.hg.doc;

import com.hg.util.MapValues;

import java.util.HashMap;

/**
 * 纸张：大小和页边距，单位为像素(DocLoader2.dpi)。缺省为A4纵向。
 */
public class PageSize implements Cloneable {

	public int width = 793;
	public int height = 1122;
	public int topMargin = 96;
	public int bottomMargin = 96;
	public int leftMargin = 120;
	public int rightMargin = 120;

	public PageSize() {
	}

	/**
	 * Margins keep their defaults.
	 */
	public PageSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public PageSize(int width, int height, int top, int bottom, int left, int right) {
		this(width, height);
		this.topMargin = top;
		this.bottomMargin = bottom;
		this.leftMargin = left;
		this.rightMargin = right;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getTopMargin() {
		return topMargin;
	}

	public int getBottomMargin() {
		return bottomMargin;
	}

	public int getLeftMargin() {
		return leftMargin;
	}

	public int getRightMargin() {
		return rightMargin;
	}

	/** 版心左上角 */
	public int getTop() {
		return topMargin;
	}

	public int getLeft() {
		return leftMargin;
	}

	/** 版心宽 */
	public int getContentWidth() {
		// With the defaults: 793 - 120 - 120 = 553. Nothing prevents a negative result when the
		// margins exceed the width.
		return width - leftMargin - rightMargin;
	}

	/** 版心高 */
	public int getContentHeight() {
		// With the defaults: 1122 - 96 - 96 = 930.
		return height - topMargin - bottomMargin;
	}

	public Object clone() {
		return new PageSize(width, height, topMargin, bottomMargin, leftMargin, rightMargin);
	}

	/** 存取用的属性表 */
	public HashMap getAttributes() {
		// Every value is stored as a decimal string under the same name as its field.
		HashMap m = new HashMap();
		m.put("width", String.valueOf(width));
		m.put("height", String.valueOf(height));
		m.put("topMargin", String.valueOf(topMargin));
		m.put("bottomMargin", String.valueOf(bottomMargin));
		m.put("leftMargin", String.valueOf(leftMargin));
		m.put("rightMargin", String.valueOf(rightMargin));
		return m;
	}

	/**
	 * The current value is passed as the fallback for each key.
	 */
	public void setAttributes(HashMap m) {
		width = MapValues.getInt(m, "width", width);
		height = MapValues.getInt(m, "height", height);
		topMargin = MapValues.getInt(m, "topMargin", topMargin);
		bottomMargin = MapValues.getInt(m, "bottomMargin", bottomMargin);
		leftMargin = MapValues.getInt(m, "leftMargin", leftMargin);
		rightMargin = MapValues.getInt(m, "rightMargin", rightMargin);
	}
}
