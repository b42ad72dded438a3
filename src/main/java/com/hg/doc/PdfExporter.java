/*
 * Writes a document as PDF through iText, one PDF page per document page. Each page is painted by
 * DocPrinter into a Graphics2D created on a fresh content byte and scaled from pixels to points.
 * Fonts go through an overridden mapper that embeds registered fonts. When a bold font maps to one
 * whose PostScript name lacks "bold", a plain copy is kept in bolds, and BoldContent draws that
 * font's text with fill and stroke. bolds is shared by the mapper and every page's BoldContent.
 */
package com.hg.doc;

import com.hg.util.HgException;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.io.OutputStream;
import java.util.Collection;
import java.util.HashMap;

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
			// k is points per document pixel; the page size is the scaled paper size times k.
			float k = 72f / DocLoader2.dpi;
			float width = doc.intScale(ps.getWidth()) * k;
			float height = doc.intScale(ps.getHeight()) * k;
			// Margins are zero because the printer paints the whole page itself.
			Document pdf = new Document(new Rectangle(width, height), 0, 0, 0, 0);
			PdfWriter writer = PdfWriter.getInstance(pdf, out);
			pdf.addTitle(doc.getMeta("title", ""));
			pdf.addAuthor(doc.getMeta("author", ""));
			pdf.addSubject(doc.getMeta("description", ""));
			pdf.addCreator("HG XDOC 6.9.7");
			pdf.open();
			// The document font folder is registered on each export so findFont can find its
			// fonts.
			FontFactory.registerDirectory(FontLoader.getFontDir());
			final HashMap bolds = new HashMap();
			DefaultFontMapper mapper = new DefaultFontMapper() {
				public BaseFont awtToPdf(Font font) {
					String name = findFont(font);
					com.lowagie.text.Font f = name == null ? null
							: FontFactory.getFont(name, BaseFont.IDENTITY_H, BaseFont.EMBEDDED, -1, font.getStyle());
					BaseFont bf = f == null ? null : f.getBaseFont();
					// 字体没有粗体字形时另取一份，写出时描边加粗(BoldContent)
					if (bf != null && f.isBold() && bf.getPostscriptFontName().toLowerCase().indexOf("bold") < 0) {
						// One plain copy per font name is cached and reused on later pages;
						// BoldContent looks fonts up by membership in this collection.
						if (!bolds.containsKey(name)) {
							bolds.put(name, FontFactory.getFont(name, BaseFont.IDENTITY_H, BaseFont.EMBEDDED, -1, com.lowagie.text.Font.NORMAL, null, false).getBaseFont());
						}
						bf = (BaseFont) bolds.get(name);
					}
					return bf != null ? bf : super.awtToPdf(font);
				}
			};
			for (int i = 0; i < doc.pageCount; i++) {
				// open starts the first page; each later page needs newPage.
				if (i > 0) {
					pdf.newPage();
				}
				// Each page is drawn into its own BoldContent, which is then appended to the
				// writer's direct content.
				PdfContentByte cb = new BoldContent(writer, bolds.values());
				Graphics2D g = cb.createGraphics(width, height, mapper);
				// After scaling, the printer draws in document pixels.
				g.scale(k, k);
				printer.print(g, null, i);
				g.dispose();
				writer.getDirectContent().add(cb);
			}
			pdf.close();
		} catch (Exception e) {
			throw new HgException(e);
		}
	}

	/**
	 * 以bolds中的字体写的文字描边加粗(同iText对没有粗体字形的字体的做法)，文字之外的图形状态不变
	 */
	static class BoldContent extends PdfContentByte {
		private Collection bolds;
		private Color fill = Color.BLACK;

		BoldContent(PdfWriter writer, Collection bolds) {
			super(writer);
			this.bolds = bolds;
		}

		/**
		 * Any duplicate iText makes from this content keeps the bolding and the same bolds
		 * collection.
		 */
		public PdfContentByte getDuplicate() {
			return new BoldContent(writer, bolds);
		}

		/**
		 * The last fill colour is kept so the bolding stroke matches the text colour.
		 */
		public void setColorFill(Color color) {
			super.setColorFill(color);
			fill = color;
		}

		/**
		 * Saving and restoring around each text block keeps the rendering mode, line width and
		 * stroke colour from setFontAndSize out of non-text drawing.
		 */
		public void beginText() {
			saveState();
			super.beginText();
		}

		public void endText() {
			super.endText();
			restoreState();
		}

		public void setFontAndSize(BaseFont bf, float size) {
			super.setFontAndSize(bf, size);
			if (bolds.contains(bf)) {
				setTextRenderingMode(TEXT_RENDER_MODE_FILL_STROKE);
				// The stroke width is 1/30 of the font size; a 12-point font gets 0.4.
				setLineWidth(size / 30);
				setColorStroke(fill);
			}
		}
	}

	/**
	 * 嵌入PDF的字体：字体目录(doc.font)或系统中有的，按字体名或文档中的名称；都没有的字体(显示时改用对话字体)
	 * 用能显示中西文的字体；仍没有时为null，用iText内置字体
	 */
	private static String findFont(Font font) {
		// Lookup order is the face name, then the logical name, then the first FontLoader font
		// that is registered and can display both "A" and "中". canDisplayUpTo returns -1 when
		// every character can be shown.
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
