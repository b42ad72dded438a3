/*
 * Reads a Word .doc through POI HWPF one paragraph at a time. Plain paragraphs become one-run
 * paragraphs with their alignment. The first paragraph found inside a table converts the whole
 * table into a Table held in its own paragraph, and the loop then skips the rest of that table's
 * paragraphs.
 */
package com.hg.doc;

import java.io.InputStream;

import org.apache.poi.hwpf.HWPFDocument;
import org.apache.poi.hwpf.usermodel.Paragraph;
import org.apache.poi.hwpf.usermodel.Range;

/**
 * Word(.doc)读入(POI HWPF)：每段一个段落，表格放在单独的段落中
 */
public class HwpImporter {
	public static XDoc readHwpDocument(InputStream in) throws Exception {
		XDoc doc = new XDoc();
		Range range = new HWPFDocument(in).getRange();
		for (int i = 0; i < range.numParagraphs(); i++) {
			Paragraph p = range.getParagraph(i);
			if (p.isInTable()) {
				org.apache.poi.hwpf.usermodel.Table t = range.getTable(p);
				TextParagraph tblPara = new TextParagraph(doc);
				tblPara.children.add(toTable(doc, t));
				doc.paraList.add(tblPara);
				// The -1 accounts for the loop's own i++, so the next pass starts at the first
				// paragraph after the table.
				i += t.numParagraphs() - 1;
				continue;
			}
			TextParagraph para = new TextParagraph(doc);
			// 0左 1中 2右
			if (p.getJustification() == 1) {
				para.align = "center";
			} else if (p.getJustification() == 2) {
				para.align = "right";
			}
			TextRun2 run = new TextRun2(doc);
			run.text = clean(p.text());
			para.children.add(run);
			doc.paraList.add(para);
		}
		return doc;
	}

	private static Table toTable(XDoc doc, org.apache.poi.hwpf.usermodel.Table t) {
		Table table = new Table(doc);
		StringBuffer rowHeights = new StringBuffer();
		int cols = 0;
		// Every row gets height 24, and the column count is the widest row. Cells take their
		// position from their index, so spans are not kept.
		for (int r = 0; r < t.numRows(); r++) {
			org.apache.poi.hwpf.usermodel.TableRow row = t.getRow(r);
			rowHeights.append(r > 0 ? "," : "").append(24);
			cols = Math.max(cols, row.numCells());
			for (int c = 0; c < row.numCells(); c++) {
				TableCell cell = new TableCell(doc);
				cell.sizeType = "autoheight";
				cell.row = r;
				cell.col = c;
				org.apache.poi.hwpf.usermodel.TableCell src = row.getCell(c);
				// Each source paragraph becomes one paragraph in the cell; a cell with no
				// paragraphs stays empty.
				for (int k = 0; k < src.numParagraphs(); k++) {
					TextParagraph para = new TextParagraph(doc);
					TextRun2 run = new TextRun2(doc);
					run.text = clean(src.getParagraph(k).text());
					para.children.add(run);
					cell.children.add(para);
				}
				table.children.add(cell);
			}
		}
		StringBuffer colWidths = new StringBuffer();
		// Every column gets width 80, with at least one column.
		for (int c = 0; c < Math.max(1, cols); c++) {
			colWidths.append(c > 0 ? "," : "").append(80);
		}
		table.rowHeights = rowHeights.toString();
		table.colWidths = colWidths.toString();
		table.sizeType = "autosize";
		table.computeSizes();
		return table;
	}

	// 去掉段落结束符、单元格结束符及其它控制字符
	private static String clean(String s) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// Keeps tab and every character from space upward; all other characters below space
			// are dropped.
			if (c >= ' ' || c == '\t') {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
