/*
 * Line element given by two endpoints and drawn in ShapeElement's stroke style. setAttributes
 * reads startX, startY, endX, endY and baseline, falling back to the current values. getAttributes
 * writes those keys over the parent's map and then merges extraAttributes. Bounds are the box
 * spanned by the endpoints, and paint places that box's top-left at the given point.
 */
package com.hg.doc;

import com.hg.util.MapValues;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Line2D;
import java.util.HashMap;

/**
 * 线条图元：从(x1,y1)到(x2,y2)的直线，用ShapeElement的颜色、线宽和线型绘制。
 * 它是ShapeElement而不是DocElement，位置由两个端点给出。
 */
public class ChartPainter extends ShapeElement {

	public int x1;
	public int y1;
	public int x2;
	public int y2;
	/** 行内放置时线条相对基线的偏移 */
	public int baseline;

	public ChartPainter(XDoc doc) {
		super(doc);
	}

	public ChartPainter(XDoc doc, HashMap attributes) {
		super(doc, attributes);
	}

	protected void initDefaults() {
		super.initDefaults();
		typeName = "line";
		// The default line runs from (0,0) to (60,20), giving 60x20 bounds.
		x1 = 0;
		y1 = 0;
		x2 = 60;
		y2 = 20;
		baseline = 0;
	}

	protected ElementLayout cloneFor(XDoc doc) {
		return new ChartPainter(doc, getAttributes());
	}

	public Object clone() {
		return new ChartPainter(document, getAttributes());
	}

	public void setAttributes(HashMap map) {
		super.setAttributes(map);
		x1 = MapValues.getInt(map, "startX", x1);
		y1 = MapValues.getInt(map, "startY", y1);
		x2 = MapValues.getInt(map, "endX", x2);
		y2 = MapValues.getInt(map, "endY", y2);
		baseline = MapValues.getInt(map, "baseline", baseline);
	}

	public HashMap getAttributes() {
		HashMap map = super.getAttributes();
		map.put("startX", String.valueOf(x1));
		map.put("startY", String.valueOf(y1));
		map.put("endX", String.valueOf(x2));
		map.put("endY", String.valueOf(y2));
		map.put("baseline", String.valueOf(baseline));
		map.putAll(extraAttributes);
		return map;
	}

	/** 两端点的外框 */
	public Rectangle getBounds() {
		// Endpoints may come in any order; e.g. (60,20)-(0,0) still gives x=0, y=0, width=60,
		// height=20. A horizontal or vertical line gets zero height or width.
		return new Rectangle(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x1 - x2), Math.abs(y1 - y2));
	}

	public static Rectangle getBounds(ChartPainter chart) {
		return chart.getBounds();
	}

	/** 在父图元中的位置 */
	public static Rectangle getRectangle(ChartPainter chart) {
		return chart.getBounds();
	}

	/** 按文档比例缩放的外框 */
	public static Rectangle getLineBounds(Object node) {
		ChartPainter chart = (ChartPainter) node;
		Rectangle r = chart.getBounds();
		XDoc doc = chart.document;
		// Each coordinate and size is scaled on its own by the document's intScale.
		return new Rectangle(doc.intScale(r.x), doc.intScale(r.y), doc.intScale(r.width), doc.intScale(r.height));
	}

	/**
	 * 绘制线条，外框左上角放在(x,y)
	 */
	public void paint(Graphics2D g, int x, int y) {
		if (!TextUtil.checkShapeCondition(this)) {
			return;
		}
		Rectangle r = getBounds();
		// Drawing on a copy keeps the stroke set by applyStroke off the caller's Graphics2D.
		Graphics2D g2 = (Graphics2D) g.create();
		applyStroke(g2);
		// Subtracting the bounds origin makes the endpoints box-relative; e.g. (10,30)-(70,5)
		// painted at (100,100) draws from (100,125) to (160,100).
		g2.draw(new Line2D.Double(x + x1 - r.x, y + y1 - r.y, x + x2 - r.x, y + y2 - r.y));
		g2.dispose();
	}
}
