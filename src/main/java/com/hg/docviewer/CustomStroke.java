/*
 * Stroke whose constructor sets kind to one of three behaviours. Dash styles hand off to a
 * BasicStroke sized from the width. Text and shape styles build items with their advances, and
 * placeAlong stamps copies along the flattened path, each rotated to the direction of its segment.
 */
package com.hg.docviewer;

import java.awt.BasicStroke;
import java.awt.Font;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;

/**
 * 自定义线型: 沿线排列的文字, 编号的虚线样式, 或沿线重复的图形.
 * 重放的页面要重建它, 所以构造参数由 StreamWriter/OpReader 保存.
 */
public class CustomStroke implements Stroke {
	// 0 文字, 1 虚线, 2 图形
	int kind;
	/**
	 * Only the fields for the chosen kind are set: text, font and the flags for 0; style and width
	 * for 1; shape and advance for 2.
	 */
	String text;
	Font font;
	boolean doFill, doStroke;
	int style;
	float width;
	Shape shape;
	float advance;

	/**
	 * 文字线型: 文字沿线重复排列; doStroke 且不 doFill 时只画出文字的轮廓线.
	 */
	public CustomStroke(String text, Font font, boolean doFill, boolean doStroke) {
		this.kind = 0;
		this.text = text;
		this.font = font;
		this.doFill = doFill;
		this.doStroke = doStroke;
	}

	/**
	 * 虚线线型: 1 点线, 2 短划线, 3 点划线, 4 双点划线, 其他为实线.
	 */
	public CustomStroke(int style, float width) {
		this.kind = 1;
		this.style = style;
		this.width = width;
	}

	/**
	 * 图形线型: 图形沿线每隔 advance 放置一个, 并随线的方向旋转.
	 */
	public CustomStroke(Shape shape, float advance) {
		this.kind = 2;
		this.shape = shape;
		this.advance = advance;
	}

	public Shape createStrokedShape(Shape path) {
		if (kind == 1) {
			float w = width;
			float[] dash = null;
			// For example, width 2 with style 3 gives dash 8, gap 4, dot 2, gap 4. Any other style
			// leaves dash null, which draws a solid line.
			if (style == 1) dash = new float[] { w, 2 * w };
			else if (style == 2) dash = new float[] { 4 * w, 2 * w };
			else if (style == 3) dash = new float[] { 4 * w, 2 * w, w, 2 * w };
			else if (style == 4) dash = new float[] { 4 * w, 2 * w, w, 2 * w, w, 2 * w };
			return new BasicStroke(w, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10, dash, 0).createStrokedShape(path);
		}
		Shape[] items;
		float[] advances;
		if (kind == 0) {
			// With no text there would be no items to cycle through, so an empty path is returned
			// instead.
			if (text.length() == 0) return new GeneralPath();
			GlyphVector gv = font.createGlyphVector(new FontRenderContext(null, true, true), text);
			items = new Shape[gv.getNumGlyphs()];
			advances = new float[items.length];
			for (int i = 0; i < items.length; i++) {
				// 字形移到原点, 基线落在线上
				AffineTransform t = AffineTransform.getTranslateInstance(-gv.getGlyphPosition(i).getX(), 0);
				items[i] = t.createTransformedShape(gv.getGlyphOutline(i));
				advances[i] = gv.getGlyphMetrics(i).getAdvance();
			}
		} else {
			Rectangle2D b = shape.getBounds2D();
			// 图形以自身中心对准线上的点
			items = new Shape[] { AffineTransform.getTranslateInstance(-b.getCenterX(), -b.getCenterY())
					.createTransformedShape(shape) };
			// A non-positive advance is replaced by 1, so placement still moves forward.
			advances = new float[] { advance <= 0 ? 1 : advance };
		}
		GeneralPath result = placeAlong(path, items, advances);
		// Outline mode strokes the placed glyphs with a 1-unit pen; in every other case the glyph
		// shapes are returned as they are.
		if (kind == 0 && doStroke && !doFill) {
			return new BasicStroke(1).createStrokedShape(result);
		}
		return result;
	}

	/**
	 * 在折线化的路径上依次放置各项, 到路径末端为止.
	 */
	private static GeneralPath placeAlong(Shape path, Shape[] items, float[] advances) {
		GeneralPath result = new GeneralPath();
		float[] c = new float[6];
		float lastX = 0, lastY = 0, moveX = 0, moveY = 0;
		// next is the distance along the current segment to the next placement, and it carries
		// over into later segments and subpaths.
		float next = 0;
		int item = 0;
		for (PathIterator it = path.getPathIterator(null, 1); !it.isDone(); it.next()) {
			int type = it.currentSegment(c);
			if (type == PathIterator.SEG_MOVETO) {
				moveX = lastX = c[0];
				moveY = lastY = c[1];
				continue;
			}
			if (type == PathIterator.SEG_CLOSE) {
				// A close segment runs back to the subpath's start, so that edge also gets items.
				c[0] = moveX;
				c[1] = moveY;
			}
			float dx = c[0] - lastX, dy = c[1] - lastY;
			float len = (float) Math.sqrt(dx * dx + dy * dy);
			if (len > 0) {
				double angle = Math.atan2(dy, dx);
				// With advance 10 and two segments of length 15, items go at 0 and 10, next
				// becomes 5, then items go at 5 and 15. Steps of at least 0.5 keep zero-width
				// glyphs from stalling the loop.
				while (next <= len) {
					AffineTransform t = AffineTransform.getTranslateInstance(lastX + dx * next / len, lastY + dy * next / len);
					t.rotate(angle);
					result.append(t.createTransformedShape(items[item]), false);
					next += Math.max(advances[item], 0.5f);
					item = (item + 1) % items.length;
				}
				next -= len;
			}
			lastX = c[0];
			lastY = c[1];
		}
		return result;
	}
}
