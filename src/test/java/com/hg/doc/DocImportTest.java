/*
 * Feeds sources in each supported format to DocLoader2.readDocument and checks that the resulting
 * document keeps the source's text and, where the format carries tables, a 2x2 table with the
 * expected cell text. The HTML import is the starting point: it is written out as xdoc, zdoc, docx
 * and rtf and read back. A bundled Word file, a text string and a sheet built with POI cover the
 * other formats.
 */
package com.hg.doc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.Test;

/**
 * 读入(DocLoader2)：各格式的源文件读入后，文档含源文件的文字及表格
 */
public class DocImportTest {

	/** 文档的全部文字 */
	static String text(XDoc doc) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < doc.paraList.size(); i++) {
			// Concatenates the text of each top-level paragraph, in order.
			sb.append(TextExporter.toText((ElementLayout) doc.paraList.get(i)));
		}
		return sb.toString();
	}

	/** 文档中的第一个表格 */
	static Table table(ArrayList list) {
		// Depth-first search through each element's children; returns the first Table found, or
		// null.
		for (int i = 0; i < list.size(); i++) {
			ElementLayout e = (ElementLayout) list.get(i);
			if (e instanceof Table) {
				return (Table) e;
			}
			Table t = table(e.children);
			if (t != null) {
				return t;
			}
		}
		return null;
	}

	static void assertContent(String fmt, XDoc doc, boolean withTable) {
		String t = text(doc);
		assertTrue(fmt + ": " + t, t.indexOf("First paragraph of the import test.") >= 0);
		if (withTable) {
			Table table = table(doc.paraList);
			assertTrue(fmt + " has no table", table != null);
			// Row heights and column widths are comma lists, so two entries each mean a 2x2 table.
			assertEquals(fmt, 2, table.rowHeights.split(",").length);
			assertEquals(fmt, 2, table.colWidths.split(",").length);
			assertTrue(fmt, TextExporter.toText(table).indexOf("Apple") >= 0);
		}
	}

	static XDoc read(byte[] data, String fmt) throws Exception {
		return DocLoader2.readDocument(new ByteArrayInputStream(data), fmt);
	}

	static final String HTML = "<html><body><h1>Import Title</h1><p>First paragraph of the import test.</p>"
			+ "<table border=1><tr><td>Name</td><td>Amount</td></tr><tr><td>Apple</td><td>12</td></tr></table>"
			+ "<p>Last line.</p></body></html>";

	@Test
	public void readsEachFormat() throws Exception {
		XDoc htm = read(HTML.getBytes("UTF-8"), "htm");
		assertContent("htm", htm, true);
		// The h1 element becomes a heading level 1 paragraph.
		assertEquals(1, ((TextParagraph) htm.paraList.get(0)).heading);

		// xdoc, zdoc, docx and rtf: written from the imported document, then read back
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		XmlReader.writeXdoc(htm, out);
		assertContent("xdoc", read(out.toByteArray(), "xdoc"), true);
		out = new ByteArrayOutputStream();
		XmlReader.writeZdoc(htm, out);
		assertContent("zdoc", read(out.toByteArray(), "zdoc"), true);
		out = new ByteArrayOutputStream();
		DocxFormat.writeDocx(htm, out);
		XDoc docx = read(out.toByteArray(), "docx");
		assertContent("docx", docx, true);
		assertEquals(1, ((TextParagraph) docx.paraList.get(0)).heading);
		// 矩形写成文本框，读回其中的文字
		DocElement box = new DocElement(htm);
		DocElement.setText(box, "Boxed text.");
		((TextParagraph) htm.paraList.get(0)).children.add(box);
		out = new ByteArrayOutputStream();
		DocxFormat.writeDocx(htm, out);
		assertTrue(text(read(out.toByteArray(), "docx")).indexOf("Boxed text.") >= 0);
		out = new ByteArrayOutputStream();
		ItextExporter.export(htm, out);
		// The rtf read-back is checked for text only; no table is required.
		assertContent("rtf", read(out.toByteArray(), "rtf"), false);

		// doc: a Word 97 file made from the same HTML
		InputStream in = getClass().getResourceAsStream("import.doc");
		assertContent("doc", DocLoader2.readDocument(in, "doc"), true);

		// txt: one paragraph a line
		XDoc txt = read("Title\nFirst paragraph of the import test.\n".getBytes(), "txt");
		// Each line becomes one paragraph, so two lines give two.
		assertEquals(2, txt.paraList.size());
		assertContent("txt", txt, false);

		// xls: the first sheet as a table
		HSSFWorkbook wb = new HSSFWorkbook();
		HSSFSheet sheet = wb.createSheet("s");
		String[][] cells = { { "First paragraph of the import test.", "x" }, { "Apple", "12" } };
		for (int r = 0; r < 2; r++) {
			HSSFRow row = sheet.createRow(r);
			for (int c = 0; c < 2; c++) {
				// Rich text strings make the cells string cells; row 0 holds the required first
				// paragraph text and row 1 holds "Apple".
				row.createCell(c).setCellValue(new org.apache.poi.hssf.usermodel.HSSFRichTextString(cells[r][c]));
			}
		}
		out = new ByteArrayOutputStream();
		wb.write(out);
		assertContent("xls", read(out.toByteArray(), "xls"), true);
	}
}
