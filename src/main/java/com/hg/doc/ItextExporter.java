/*
 * Writes an XDoc as RTF through iText's RtfWriter2. Paper size and margins are converted to
 * points, metadata is set before open, and then paraList and shapeList are written in that order.
 * Paragraphs become iText paragraphs of styled chunks, tables become iText tables of cell text,
 * and any other element is walked through its children.
 */
package com.hg.doc;

import com.hg.util.HgException;

import java.io.OutputStream;
import java.util.ArrayList;

import com.lowagie.text.Cell;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.rtf.RtfWriter2;
import com.lowagie.text.rtf.style.RtfFont;

/**
 * 通过iText输出RTF(doc/rtf格式)：段落的文字及表格的单元格文字
 */
public class ItextExporter {
	public static void export(XDoc doc, OutputStream out) throws HgException {
		try {
			PageSize ps = doc.getPaper();
			// Document units to points. Example: if dpi were 96, one unit would be 0.75 pt.
			float k = 72f / DocLoader2.dpi;
			Document rtf = new Document(new Rectangle(ps.getWidth() * k, ps.getHeight() * k),
					ps.getLeftMargin() * k, ps.getRightMargin() * k, ps.getTopMargin() * k, ps.getBottomMargin() * k);
			RtfWriter2.getInstance(rtf, out);
			rtf.addTitle(doc.getMeta("title", ""));
			rtf.addAuthor(doc.getMeta("author", ""));
			rtf.addSubject(doc.getMeta("description", ""));
			// Title, author and subject must be set before open.
			rtf.open();
			writeList(rtf, doc.paraList);
			writeList(rtf, doc.shapeList);
			rtf.close();
		} catch (Exception e) {
			throw new HgException(e);
		}
	}

	private static void writeList(Document rtf, ArrayList list) throws Exception {
		for (int i = 0; i < list.size(); i++) {
			writeElement(rtf, (ElementLayout) list.get(i));
		}
	}

	private static void writeElement(Document rtf, ElementLayout ele) throws Exception {
		if (ele instanceof TextParagraph) {
			TextParagraph para = (TextParagraph) ele;
			Paragraph p = new Paragraph();
			if ("center".equals(para.align)) {
				p.setAlignment(Element.ALIGN_CENTER);
			} else if ("right".equals(para.align)) {
				p.setAlignment(Element.ALIGN_RIGHT);
			}
			// Non-run children such as tables are collected and written after the paragraph, so
			// they follow its text as separate blocks.
			ArrayList inner = new ArrayList();
			for (int i = 0; i < para.children.size(); i++) {
				Object child = para.children.get(i);
				if (child instanceof TextRun2) {
					TextRun2 run = (TextRun2) child;
					if (run.text != null) {
						p.add(new Chunk(run.text, toFont(run)));
					}
				} else if (child instanceof ElementLayout) {
					inner.add(child);
				}
			}
			rtf.add(p);
			writeList(rtf, inner);
		} else if (ele instanceof Table) {
			rtf.add(toTable((Table) ele));
		} else {
			// Container elements are flattened by writing their children.
			writeList(rtf, ele.children);
		}
	}

	private static Font toFont(TextRun2 run) {
		if (run.font == null) {
			// A run without a font uses iText's default font.
			return new Font();
		}
		// Bold, italic and underline are OR'ed into one style mask.
		int style = Font.NORMAL;
		if (run.font.isBold()) {
			style |= Font.BOLD;
		}
		if (run.font.isItalic()) {
			style |= Font.ITALIC;
		}
		if (run.underline) {
			style |= Font.UNDERLINE;
		}
		RtfFont font = new RtfFont(run.font.getFamily(), run.font.getSize2D(), style);
		if (run.fontColor != null) {
			font.setColor(run.fontColor);
		}
		return font;
	}

	private static com.lowagie.text.Table toTable(Table table) throws Exception {
		// Grid size comes from the number of comma-separated row heights and column widths.
		int rows = table.rowHeights.split(",").length;
		int cols = table.colWidths.split(",").length;
		com.lowagie.text.Table t = new com.lowagie.text.Table(cols, rows);
		for (int i = 0; i < table.children.size(); i++) {
			if (!(table.children.get(i) instanceof TableCell)) {
				continue;
			}
			TableCell cell = (TableCell) table.children.get(i);
			// Cells outside that grid or with a span below 1 are skipped.
			if (cell.row >= rows || cell.col >= cols || cell.rowSpan < 1 || cell.colSpan < 1) {
				continue;
			}
			// Cell content is reduced to trimmed plain text.
			Cell c = new Cell(TextExporter.toText(cell).trim());
			c.setRowspan(cell.rowSpan);
			c.setColspan(cell.colSpan);
			t.addCell(c, cell.row, cell.col);
		}
		return t;
	}
}
