/*
 * Block element that sets its type name to "box" and builds copies from its attribute map. It adds
 * direct bounds setting and a clip pair: applyClip narrows a Graphics2D to the box and returns the
 * old clip, which the caller must hand back to restoreClip.
 */
package com.hg.doc;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.util.HashMap;

/**
 * 块图元：放置段落和图形的矩形框，是排版、导出和数据展开的单位。
 */
public class BlockBox extends DocElement {

	/** 表格单元中内含图元的偏移 */
	public int offsetX;
	public int offsetY;

	public BlockBox(XDoc doc) {
		super(doc);
	}

	public BlockBox(XDoc doc, HashMap attributes) {
		super(doc, attributes);
	}

	protected void initDefaults() {
		super.initDefaults();
		typeName = "box";
	}

	protected ElementLayout cloneFor(XDoc doc) {
		return new BlockBox(doc, getAttributes());
	}

	public Object clone() {
		return new BlockBox(document, getAttributes());
	}

	public void setBounds(int left, int top, int width, int height) {
		this.left = left;
		this.top = top;
		this.width = width;
		this.height = height;
	}

	/**
	 * 绘制范围限于本框，返回原来的剪裁区
	 */
	public Shape applyClip(Graphics2D g) {
		Shape old = g.getClip();
		// The +1 keeps the right and bottom border lines, drawn at width and height, inside the
		// clip.
		g.clip(new Rectangle(0, 0, width + 1, height + 1));
		return old;
	}

	public void restoreClip(Graphics2D g, Shape clip) {
		g.setClip(clip);
	}
}
