/*
 * Draws every page of an XDoc into a FreeHep vector graphics stream picked by format name. Only ps
 * gets a page size per page; every other format gets one tall canvas holding all pages stacked
 * downward. Each page is painted by DocPrinter on a child graphics that is disposed right after,
 * between startExport and endExport. fix is a separate helper that drops a non-colour paint once
 * an element is drawn, so later drawing falls back to the plain colour.
 */
package com.hg.doc;

import com.hg.util.HgException;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.io.OutputStream;
import java.util.Properties;

import org.freehep.graphics2d.VectorGraphics;
import org.freehep.graphicsio.AbstractVectorGraphicsIO;
import org.freehep.graphicsio.MultiPageDocument;
import org.freehep.graphicsio.PageConstants;
import org.freehep.graphicsio.emf.EMFGraphics2D;
import org.freehep.graphicsio.ps.EPSGraphics2D;
import org.freehep.graphicsio.ps.PSGraphics2D;
import org.freehep.graphicsio.svg.SVGGraphics2D;
import org.freehep.graphicsio.swf.SWFGraphics2D;

/**
 * 通过FreeHep矢量图形输出svg, emf, ps, eps, swf格式。
 * 支持多页的格式(ps)每页一页，其它格式各页自上而下排在一张图中。
 */
public class FreeHepFixer {
	public static void export(XDoc doc, String fmt, OutputStream out) throws HgException {
		try {
			DocPrinter printer = new DocPrinter(doc);
			PageSize ps = doc.getPaper();
			int width = doc.intScale(ps.getWidth());
			int height = doc.intScale(ps.getHeight());
			// Kept at least 1 so the canvas has a non-zero height when pageCount is 0; the page
			// loop then draws nothing.
			int count = Math.max(1, doc.pageCount);
			Dimension page = new Dimension(width, height);
			// Example: 3 pages 600 units high give a 600 × 1800 canvas.
			Dimension all = new Dimension(width, height * count);
			VectorGraphics g;
			if (fmt.equals("svg")) {
				g = new SVGGraphics2D(out, all);
			} else if (fmt.equals("emf")) {
				g = new EMFGraphics2D(out, all);
			} else if (fmt.equals("ps")) {
				g = new PSGraphics2D(out, page);
			} else if (fmt.equals("eps")) {
				g = new EPSGraphics2D(out, all);
			} else if (fmt.equals("swf")) {
				g = new SWFGraphics2D(out, all);
			} else {
				throw new HgException("不支持的输出格式" + fmt);
			}
			Properties props = new Properties();
			// These PS property keys are set on every format. They ask for a custom page exactly
			// one page in size, with no margins and no fit-to-page scaling.
			props.setProperty(PSGraphics2D.PAGE_SIZE, PageConstants.CUSTOM_PAGE_SIZE);
			props.setProperty(PSGraphics2D.CUSTOM_PAGE_SIZE, width + ", " + height);
			props.setProperty(PSGraphics2D.PAGE_MARGINS, "0, 0, 0, 0");
			props.setProperty(PSGraphics2D.FIT_TO_PAGE, "false");
			g.setProperties(props);
			// 与屏幕无关的设备单位，服务端无显示时也可输出
			((AbstractVectorGraphicsIO) g).setDeviceIndependent(true);
			// Only a MultiPageDocument gets openPage/closePage around each page; others draw
			// everything on the single canvas.
			boolean multiPage = g instanceof MultiPageDocument;
			if (multiPage) {
				((MultiPageDocument) g).setMultiPage(true);
			}
			g.startExport();
			for (int i = 0; i < doc.pageCount; i++) {
				if (multiPage) {
					((MultiPageDocument) g).openPage(page, String.valueOf(i + 1));
				}
				Graphics2D pg = (Graphics2D) g.create();
				if (!multiPage) {
					// Page i is shifted down by height*i. The clip keeps content that overflows
					// one page from spilling onto the next.
					pg.translate(0, height * i);
					pg.clipRect(0, 0, width, height);
				}
				printer.print(pg, null, i);
				pg.dispose();
				if (multiPage) {
					// FreeHep不输出showpage，没有它打印机不出页
					out.write("showpage\n".getBytes());
					((MultiPageDocument) g).closePage();
				}
			}
			g.endExport();
		} catch (HgException e) {
			throw e;
		} catch (Exception e) {
			throw new HgException(e);
		}
	}

	/**
	 * 元素绘制完后对FreeHep图形修正：渐变等非单色画笔不延续到后面的绘制，
	 * 后面只设颜色的文字及线条按颜色输出
	 */
	public static void fix(Graphics2D g) {
		// Gradients and other non-Color paints are replaced by the current colour.
		if (!(g.getPaint() instanceof java.awt.Color)) {
			g.setPaint(g.getColor());
		}
	}
}
