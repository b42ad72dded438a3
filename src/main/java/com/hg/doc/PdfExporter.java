package com.hg.doc;

import com.hg.util.HgException;

import java.awt.Font;
import java.awt.Graphics2D;
import java.io.OutputStream;

import com.lowagie.text.Document;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.DefaultFontMapper;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfWriter;

/**
 * 通过iText输出PDF：每页以DocPrinter绘制到PdfGraphics2D。
 * 文档单位为像素(DocLoader2.dpi)，PDF单位为点(1/72英寸)。
 */
public class PdfExporter {
	static {
		// 系统字体目录中的字体，登记一次
		FontFactory.registerDirectories();
	}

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
			FontFactory.registerDirectory(FontLoader.getFontDir());
			DefaultFontMapper mapper = new DefaultFontMapper() {
				public BaseFont awtToPdf(Font font) {
					String name = findFont(font);
					BaseFont bf = name == null ? null
							: FontFactory.getFont(name, BaseFont.IDENTITY_H, BaseFont.EMBEDDED, -1, font.getStyle()).getBaseFont();
					return bf != null ? bf : super.awtToPdf(font);
				}
			};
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

	/**
	 * 嵌入PDF的字体：字体目录(doc.font)或系统中有的，按字体名或文档中的名称；都没有的字体(显示时改用对话字体)
	 * 用能显示中西文的字体；仍没有时为null，用iText内置字体
	 */
	private static String findFont(Font font) {
		if (FontFactory.isRegistered(font.getFontName())) {
			return font.getFontName();
		}
		if (FontFactory.isRegistered(font.getName())) {
			return font.getName();
		}
		String[] names = FontLoader.getFontNames();
		for (int i = 0; i < names.length; i++) {
			if (FontFactory.isRegistered(names[i]) && FontLoader.getFont(names[i], Font.PLAIN, 12).canDisplayUpTo("A中") < 0) {
				return names[i];
			}
		}
		return null;
	}
}
