package com.hg.doc;

import com.hg.util.HgException;

import java.awt.Graphics2D;
import java.io.OutputStream;

import com.lowagie.text.Document;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.DefaultFontMapper;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfWriter;

/**
 * 通过iText输出PDF：每页以DocPrinter绘制到PdfGraphics2D。
 * 文档单位为像素(DocLoader2.dpi)，PDF单位为点(1/72英寸)。
 */
public class PdfExporter {
	public static void export(XDoc doc, OutputStream out) throws HgException {
		try {
			DocPrinter printer = new DocPrinter(doc);
			PageSize ps = doc.getPaper();
			float k = 72f / DocLoader2.dpi;
			float width = doc.intScale(ps.getWidth()) * k;
			float height = doc.intScale(ps.getHeight()) * k;
			Document pdf = new Document(new Rectangle(width, height), 0, 0, 0, 0);
			PdfWriter writer = PdfWriter.getInstance(pdf, out);
			pdf.addTitle(doc.getMeta("title", ""));
			pdf.addAuthor(doc.getMeta("author", ""));
			pdf.addSubject(doc.getMeta("description", ""));
			pdf.addCreator("HG XDOC 6.9.7");
			pdf.open();
			DefaultFontMapper mapper = new DefaultFontMapper();
			for (int i = 0; i < doc.pageCount; i++) {
				if (i > 0) {
					pdf.newPage();
				}
				PdfContentByte cb = writer.getDirectContent();
				Graphics2D g = cb.createGraphics(width, height, mapper);
				g.scale(k, k);
				printer.print(g, null, i);
				g.dispose();
			}
			pdf.close();
		} catch (Exception e) {
			throw new HgException(e);
		}
	}
}
