/*
 * Writes a document as CSV, walking the paragraph list and then the shape list recursively. A
 * table becomes a grid sized from its row heights and column widths. A text paragraph's TextRun2
 * texts become one line, followed by its nested elements. Other elements only recurse into their
 * children. export flushes and closes the writer, so each exporter serves one export.
 */
package com.hg.doc;

import java.io.PrintWriter;
import java.util.ArrayList;

/**
 * CSV导出：表格每行一行，每个单元格一列；表格外的段落每段一行
 */
public class CsvExporter {
	private XDoc doc;
	private PrintWriter writer;

	public CsvExporter(XDoc doc, PrintWriter writer) {
		this.doc = doc;
		this.writer = writer;
	}

	public void export() {
		writeList(doc.paraList);
		writeList(doc.shapeList);
		writer.flush();
		writer.close();
	}

	private void writeList(ArrayList list) {
		for (int i = 0; i < list.size(); i++) {
			writeElement((ElementLayout) list.get(i));
		}
	}

	private void writeElement(ElementLayout ele) {
		if (ele instanceof Table) {
			writeTable((Table) ele);
		} else if (ele instanceof TextParagraph) {
			StringBuffer text = new StringBuffer();
			ArrayList inner = new ArrayList();
			for (int i = 0; i < ele.children.size(); i++) {
				Object child = ele.children.get(i);
				if (child instanceof TextRun2) {
					if (((TextRun2) child).text != null) {
						text.append(((TextRun2) child).text);
					}
				} else if (child instanceof ElementLayout) {
					inner.add(child);
				}
			}
			// A paragraph with no run text writes no line, but its nested elements are still
			// exported.
			if (text.length() > 0) {
				writer.println(quote(text.toString()));
			}
			writeList(inner);
		} else {
			writeList(ele.children);
		}
	}

	private void writeTable(Table table) {
		// Grid size comes from counting comma-separated entries, e.g. rowHeights "20,20,30" gives
		// three rows.
		int rows = table.rowHeights.split(",").length;
		int cols = table.colWidths.split(",").length;
		String[][] cells = new String[rows][cols];
		for (int i = 0; i < table.children.size(); i++) {
			if (table.children.get(i) instanceof TableCell) {
				TableCell cell = (TableCell) table.children.get(i);
				// Cells outside the grid are dropped, and grid slots with no cell are written as
				// empty fields.
				if (cell.row < rows && cell.col < cols) {
					cells[cell.row][cell.col] = TextExporter.toText(cell).trim();
				}
			}
		}
		for (int r = 0; r < rows; r++) {
			StringBuffer line = new StringBuffer();
			for (int c = 0; c < cols; c++) {
				if (c > 0) {
					line.append(',');
				}
				line.append(quote(cells[r][c] == null ? "" : cells[r][c]));
			}
			writer.println(line.toString());
		}
	}

	// 含逗号、引号或换行的值加引号，引号写两次
	private static String quote(String s) {
		// e.g. the value a"b becomes "a""b".
		if (s.indexOf(',') >= 0 || s.indexOf('"') >= 0 || s.indexOf('\n') >= 0 || s.indexOf('\r') >= 0) {
			return "\"" + s.replace("\"", "\"\"") + "\"";
		}
		return s;
	}
}
