/*
 * Lays out and paints one line of a paragraph. The constructor derives the baseline from the
 * deepest descent among its text runs. place converts the line origin to scaled coordinates for
 * export. paintLine walks the items in order and advances a running position along the line by the
 * extent each painter returns. Text is drawn across, or one character at a time down for vertical
 * lines; embedded elements and charts get their own area, and link and tooltip areas are recorded
 * on the document's print object. position, size, offset and columnOffset are set elsewhere and
 * must be in place before painting.
 */
package com.hg.doc;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

/**
 * 排版行：段落中排在一行上的文字串和图元。
 * 横排时position为行顶的纵座标，offset为行首的横向偏移；竖排时position为行右边的横座标，offset为行首的纵向偏移。
 */
public class LineBox {

	public TextParagraph paragraph;
	/** 行内项：TextRun2、DocElement、ChartPainter */
	public ArrayList items;
	/** 行高(竖排为行宽)，含行距 */
	public int size;
	/** 行长 */
	public int length;
	/** 行首偏移：对齐和缩进 */
	public int offset;
	/** 在元素全部行中的序号 */
	public int index;
	/** 行在元素中的位置 */
	public int position;
	/** 分栏时的栏偏移 */
	public int columnOffset;
	public String align = "left";
	/** 基线到行顶的距离 */
	public int baseline;
	public boolean vertical;
	/** 行在元素中的起点，已乘文档比例，由元素排版后设置 */
	public int x;
	public int y;

	public LineBox(TextParagraph paragraph, ArrayList items, int size, int length) {
		this(paragraph, items, size, length, false);
	}

	public LineBox(TextParagraph paragraph, ArrayList items, int size, int length, boolean vertical) {
		this.paragraph = paragraph;
		this.items = items;
		this.size = size;
		this.length = length;
		this.vertical = vertical;
		// descent is the furthest any text run reaches below its baseline, which is height plus y
		// of its measured bounds (y is negative above the baseline). LineBreak runs draw nothing
		// and are skipped. Example: size 20 and deepest descent 4 give baseline 16.
		int descent = 0;
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i) instanceof TextRun2 && !(items.get(i) instanceof LineBreak)) {
				TextRun2 run = (TextRun2) items.get(i);
				Rectangle2D r = run.measure(FileFormats.scratchGraphics);
				descent = Math.max(descent, (int) (r.getHeight() + r.getY()));
			}
		}
		baseline = size - descent;
	}

	public void add(Object item) {
		items.add(item);
	}

	/**
	 * 设置行在元素中的起点(供导出)，start为元素的内容起点
	 */
	protected void place(XDoc doc, int start) {
		// In a vertical line position is the right edge, so the left edge is position - size; the
		// offset along the line goes on y instead of x.
		if (vertical) {
			x = doc.intScale(position - size);
			y = doc.intScale(start + offset + columnOffset);
		} else {
			x = doc.intScale(start + offset + columnOffset);
			y = doc.intScale(position);
		}
	}

	/**
	 * 绘制本行
	 * @param g 元素的绘图上下文
	 * @param start 元素的内容起点
	 */
	public void paintLine(Graphics2D g, int start) {
		// pos is the coordinate along the line, x when horizontal and y when vertical; each branch
		// adds how far its item advanced.
		int pos = start + offset + columnOffset;
		for (int i = 0; i < items.size(); i++) {
			Object item = items.get(i);
			// LineBreak is tested before TextRun2 because it is a subclass; it only skips its
			// width.
			if (item instanceof LineBreak) {
				pos += ((LineBreak) item).width;
			} else if (item instanceof TextRun2) {
				pos += vertical ? paintVerticalText(g, (TextRun2) item, pos) : paintText(g, (TextRun2) item, pos);
			} else if (item instanceof DocElement) {
				pos += paintElement(g, (DocElement) item, pos);
			} else if (item instanceof ChartPainter) {
				ChartPainter chart = (ChartPainter) item;
				Rectangle r = ChartPainter.getBounds(chart);
				// Vertically a chart sits against the right edge and advances by its height;
				// horizontally it sits on the line bottom and advances by its width.
				if (vertical) {
					chart.paint(g, position - r.width, pos);
					pos += r.height;
				} else {
					chart.paint(g, pos, position + size - r.height);
					pos += r.width;
				}
			}
		}
	}

	private int paintText(Graphics2D g, TextRun2 run, int x) {
		String text = run.getDisplayText();
		// A trailing newline is dropped so it is neither measured nor drawn; a run left empty
		// advances by 0.
		if (text.endsWith("\n")) {
			text = text.substring(0, text.length() - 1);
		}
		if (text.length() == 0) {
			return 0;
		}
		// The same font from fontFor is used for measuring and drawing, so the returned width
		// matches what was painted.
		Font font = TextRun2.fontFor(run.font, text);
		g.setFont(font);
		Rectangle2D r = TextRun2.measure(font, text);
		int w = (int) r.getWidth();
		int descent = (int) (r.getHeight() + r.getY());
		// Text is bottom-aligned by default (dy 0); dy lifts it. Example: size 30 and text height
		// 20 give dy 10 for top and 5 for center, and base = position + 30 - descent - dy.
		int dy = 0;
		if ("top".equals(run.valign)) {
			dy = size - (int) r.getHeight();
		} else if ("center".equals(run.valign)) {
			dy = (size - (int) r.getHeight()) / 2;
		}
		int base = position + size - descent - dy;
		// The background fills the whole line height under the text width; outlined text gets no
		// background.
		if (run.backColor != null && !run.outline) {
			g.setColor(run.backColor);
			g.fillRect(x, position, w, size);
		}
		// The shadow is drawn first, one pixel right and down, so the main text covers most of it.
		if (run.shadow) {
			g.setColor(Color.LIGHT_GRAY);
			g.drawString(text, x + 1, base + 1);
		}
		Color c = run.fontColor == null ? Color.BLACK : run.fontColor;
		// Outlined text strokes the glyph outlines at 1 pixel, translated so the glyph origin
		// lands on the baseline.
		if (run.outline) {
			AffineTransform at = AffineTransform.getTranslateInstance(x, base);
			g.setColor(c);
			g.setStroke(new BasicStroke(1));
			g.draw(at.createTransformedShape(font.createGlyphVector(g.getFontRenderContext(), text).getOutline()));
		} else {
			g.setColor(c);
			g.drawString(text, x, base);
		}
		// Emphasis dots sit below the baseline at descent, centred under each non-space character,
		// with diameter font size / 5; circles follow each character's bounds. ox advances by
		// every character's width, spaces included, so marks stay aligned.
		if (run.stress || run.circle) {
			int d = font.getSize() / 5;
			for (int p = 0, ox = 0; p < text.length(); p++) {
				Rectangle2D cr = TextRun2.measure(font, String.valueOf(text.charAt(p)));
				if (text.charAt(p) != ' ') {
					if (run.stress) {
						g.fillOval(x + ox + (int) cr.getWidth() / 2 - d / 2, base + descent, d, d);
					}
					if (run.circle) {
						g.drawOval(x + ox, base + (int) cr.getY(), (int) cr.getWidth(), (int) cr.getHeight());
					}
				}
				ox += (int) cr.getWidth();
			}
		}
		// The stroke is reset to 1 pixel before the lines. The underline sits 1 pixel below the
		// baseline; the strike line sits one third of the text height above it.
		g.setStroke(new BasicStroke(1));
		if (run.underline) {
			g.draw(new Line2D.Float(x, base + 1, x + w, base + 1));
		}
		if (run.throughline) {
			g.draw(new Line2D.Float(x, base - (int) r.getHeight() / 3, x + w, base - (int) r.getHeight() / 3));
		}
		// The link area covers the full line height across the text width.
		addLink(g, run, new Rectangle(x, position, w, size));
		return w;
	}

	/**
	 * 竖排文字：汉字等直立，西文字符顺时针转90度
	 */
	private int paintVerticalText(Graphics2D g, TextRun2 run, int y) {
		String text = run.getDisplayText();
		Font font = TextRun2.fontFor(run.font, text);
		g.setFont(font);
		FontMetrics fm = g.getFontMetrics();
		Color c = run.fontColor == null ? Color.BLACK : run.fontColor;
		// left is the left edge of the vertical line's column.
		int left = position - size;
		int y0 = y;
		for (int p = 0; p < text.length(); p++) {
			char ch = text.charAt(p);
			if (ch == '\n') {
				continue;
			}
			Rectangle2D r = TextRun2.measure(font, String.valueOf(ch));
			// Characters below 256 are drawn rotated and advance by their width; all others stay
			// upright, centred across the column, and advance by their height.
			if (ch < 256) {
				if (run.backColor != null) {
					g.setColor(run.backColor);
					g.fillRect(left, y, size, (int) r.getWidth());
				}
				Graphics2D g2 = (Graphics2D) g.create();
				// After rotation the descent falls to the left of the baseline and the ascent to
				// the right, so adding descent to half the spare space centres the glyph box of
				// ascent + descent in the column.
				g2.translate(left + (size - fm.getAscent() - fm.getDescent()) / 2 + fm.getDescent(), y);
				// Each rotated character uses its own graphics copy, disposed after drawing, so
				// the rotation never reaches g.
				g2.rotate(Math.PI / 2);
				g2.setColor(c);
				g2.drawString(String.valueOf(ch), 0, 0);
				g2.dispose();
				y += (int) r.getWidth();
			} else {
				if (run.backColor != null) {
					g.setColor(run.backColor);
					g.fillRect(left, y, size, (int) r.getHeight());
				}
				g.setColor(c);
				g.drawString(String.valueOf(ch), left + (size - (int) r.getWidth()) / 2, y + fm.getAscent());
				y += (int) r.getHeight();
			}
		}
		// The vertical underline runs down the left edge from the run's start to its end.
		if (run.underline) {
			g.setColor(c);
			g.draw(new Line2D.Float(left, y0, left, y));
		}
		addLink(g, run, new Rectangle(left, y0, size, y - y0));
		return y - y0;
	}

	private int paintElement(Graphics2D g, DocElement e, int pos) {
		// w is the extent across the line and h the extent along it, so the rotated size is
		// swapped for vertical lines.
		Point wh = e.getRotatedSize();
		int w = vertical ? wh.y : wh.x;
		int h = vertical ? wh.x : wh.y;
		// Horizontally the element sits on the line bottom; vertically it sits against the right
		// edge.
		int ex = vertical ? position - w : pos;
		int ey = vertical ? pos : position + size - h;
		if (e.rotate == 0) {
			// The clip is one pixel larger than the element so its right and bottom edges are
			// kept.
			Graphics2D g2 = (Graphics2D) g.create(ex, ey, e.width + 1, e.height + 1);
			e.paint2(g2);
			g2.dispose();
		} else {
			// 旋转的图元在其外接正方形中绕中心旋转
			int side = (int) Math.ceil(Math.sqrt(e.width * e.width + e.height * e.height));
			Graphics2D g2 = (Graphics2D) g.create(ex + (w - side) / 2, ey + (h - side) / 2, side, side);
			g2.transform(AffineTransform.getRotateInstance(Math.toRadians(e.rotate), side / 2, side / 2));
			g2.translate((side - e.width) / 2, (side - e.height) / 2);
			e.paint2(g2);
			g2.dispose();
		}
		return vertical ? h : w;
	}

	private void addLink(Graphics2D g, TextRun2 run, Rectangle r) {
		XDoc doc = run.document;
		// Areas are recorded only while the document has a print object. The rectangle is mapped
		// through g's current transform, so the stored shape does not depend on the element's
		// local offset. href and tooltip must not be null here.
		if (doc != null && doc.print != null) {
			if (run.href.length() > 0) {
				doc.print.links.add(new NamedShape(run.href, g.getTransform().createTransformedShape(r)));
			}
			if (run.tooltip.length() > 0) {
				doc.print.toolTips.add(new NamedShape(run.tooltip, g.getTransform().createTransformedShape(r)));
			}
		}
	}
}
