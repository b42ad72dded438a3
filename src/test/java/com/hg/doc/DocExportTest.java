/*
 * Builds a small template whose heading and table cell hold parameter expressions, runs it with
 * who=World and qty=42, and exports the result to each format DocExporter offers. Each output is
 * then read back with a library that understands that format, and the test checks the substituted
 * text, the page count or the file signature. Helpers turn the exported bytes into strings, XML
 * documents, zip entry maps or sheet text. Further tests add a page break and shapes to check the
 * vector and spreadsheet exports, and check Chinese text, bold text and an unknown format.
 */
package com.hg.doc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.GraphicsEnvironment;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.rtf.RTFEditorKit;

import org.apache.poi.hslf.usermodel.SlideShow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.dom4j.Document;
import org.dom4j.io.SAXReader;
import org.htmlcleaner.HtmlCleaner;
import org.junit.Test;

import com.hg.docviewer.JpdDocument;
import com.hg.docviewer.JpdFrame;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

/**
 * 导出：运行带参数数据的模板，逐一导出DocExporter提供的各格式，并用认识该格式的程序库读回
 */
public class DocExportTest {

	/** 模板：标题段落及一个2x2表格，文字含参数表达式 */
	static XDoc template() {
		XDoc doc = new XDoc();
		doc.metaMap.put("title", "Export test");
		doc.params.add(new DocParam("who", "Nobody"));
		doc.params.add(new DocParam("qty", "0"));
		TextParagraph head = new TextParagraph(doc);
		head.heading = 1;
		head.children.add(run(doc, "Report for {%P('who')%}"));
		doc.paraList.add(head);
		Table table = new Table(doc);
		// Row heights and column widths are comma lists, one value per row or column, so this
		// declares a 2x2 grid.
		table.rowHeights = "24,24";
		table.colWidths = "120,120";
		String[] texts = { "Item", "Qty", "Apple", "{%P('qty')%}" };
		for (int i = 0; i < texts.length; i++) {
			TableCell cell = new TableCell(doc);
			// Cells are filled row by row: i=3 gives row 1, col 1, the cell holding the qty
			// expression.
			cell.row = i / 2;
			cell.col = i % 2;
			TextParagraph p = new TextParagraph(doc);
			p.children.add(run(doc, texts[i]));
			cell.children.add(p);
			table.children.add(cell);
		}
		// The table sits inside a paragraph, because paraList holds paragraphs.
		TextParagraph tp = new TextParagraph(doc);
		tp.children.add(table);
		doc.paraList.add(tp);
		return doc;
	}

	static TextRun2 run(XDoc doc, String text) {
		HashMap atts = new HashMap();
		// The run's text is passed in the attribute map under the TEXT_TYPE key.
		atts.put(ElementLayout.TEXT_TYPE, text);
		return new TextRun2(doc, atts);
	}

	static XDoc runTemplate() throws Exception {
		HashMap params = new HashMap();
		params.put("who", "World");
		params.put("qty", "42");
		// Running substitutes the parameters, so the heading becomes "Report for World" and the
		// cell becomes "42".
		return TextUtil.buildDoc(null, template(), params);
	}

	static byte[] export(XDoc doc, String fmt) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DocExporter.exportFormat(doc, out, fmt, new HashMap());
		byte[] b = out.toByteArray();
		// Each export must write at least one byte; the format name in the message shows which one
		// failed.
		assertTrue(fmt + " is empty", b.length > 0);
		return b;
	}

	static String text(byte[] b) throws Exception {
		return new String(b, "UTF-8");
	}

	static Document xml(byte[] b) throws Exception {
		return new SAXReader().read(new ByteArrayInputStream(b));
	}

	/**
	 * Maps each zip entry name to its full bytes; the inner loop ends when read reports the end of
	 * the current entry.
	 */
	static HashMap unzip(byte[] b) throws Exception {
		HashMap entries = new HashMap();
		ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(b));
		ZipEntry e;
		while ((e = in.getNextEntry()) != null) {
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0) {
				bout.write(buf, 0, n);
			}
			entries.put(e.getName(), bout.toByteArray());
		}
		return entries;
	}

	@Test
	public void exportsEveryFormat() throws Exception {
		XDoc doc = runTemplate();
		assertTrue(TextExporter.toText((ElementLayout) doc.paraList.get(0)).indexOf("Report for World") >= 0);

		// xdoc / zdoc: XML, the zdoc zipped
		assertTrue(xml(export(doc, "xdoc")).asXML().indexOf("Report for World") >= 0);
		HashMap z = unzip(export(doc, "zdoc"));
		assertTrue(z.size() > 0);

		// pdf: iText reads the pages and the text
		PdfReader pdf = new PdfReader(export(doc, "pdf"));
		// The PDF must have as many pages as the run document's pageCount.
		assertEquals(doc.pageCount, pdf.getNumberOfPages());
		assertTrue(new PdfTextExtractor(pdf).getTextFromPage(1).indexOf("Report for World") >= 0);

		// htm, dhtm: HTML whose text holds the data
		for (String fmt : new String[] { "htm", "dhtm" }) {
			// HtmlCleaner keeps entities in the text, so &nbsp; is turned back into a space before
			// searching.
			String html = new HtmlCleaner().clean(text(export(doc, fmt))).getText().toString().replace("&nbsp;", " ");
			assertTrue(fmt + ": " + html, html.indexOf("Report for World") >= 0 && html.indexOf("42") >= 0);
		}

		// mht: a MIME multipart of the page and its images
		MimeMessage mht = new MimeMessage(Session.getInstance(new Properties()),
				new ByteArrayInputStream(export(doc, "mht")));
		MimeMultipart parts = (MimeMultipart) mht.getContent();
		// One HTML part plus one image part per page: a one-page document gives 2 parts, and the
		// HTML refers to the first image as 0.png.
		assertEquals(1 + doc.pageCount, parts.getCount());
		assertTrue(parts.getBodyPart(0).getContent().toString().indexOf("0.png") >= 0);
		assertNotNull(ImageIO.read(parts.getBodyPart(1).getInputStream()));

		// csv, txt
		String csv = text(export(doc, "csv"));
		assertTrue(csv, csv.indexOf("Apple,42") >= 0);
		assertTrue(text(export(doc, "txt")).indexOf("Report for World") >= 0);

		// xls: POI reads the sheet; the table's cell holds the data
		HSSFWorkbook wb = new HSSFWorkbook(new ByteArrayInputStream(export(doc, "xls")));
		assertTrue(sheetText(wb.getSheetAt(0)).indexOf("42") >= 0);

		// ppt: POI reads the slides
		SlideShow ppt = new SlideShow(new ByteArrayInputStream(export(doc, "ppt")));
		assertEquals(doc.pageCount, ppt.getSlides().length);

		// xaml, svg: XML
		assertTrue(xml(export(doc, "xaml")).asXML().indexOf("Report for World") >= 0);
		assertEquals("svg", xml(export(doc, "svg")).getRootElement().getName());

		// emf: header record (type 1) and signature " EMF"
		byte[] emf = export(doc, "emf");
		// An EMF file starts with a header record whose type is 1, and holds the signature " EMF"
		// at byte offset 40.
		assertEquals(1, emf[0]);
		assertEquals(" EMF", new String(emf, 40, 4, "ISO-8859-1"));
		// ps, eps: PostScript
		assertTrue(text(export(doc, "ps")).startsWith("%!PS"));
		assertTrue(text(export(doc, "eps")).startsWith("%!PS"));
		// swf: Flash header
		String swf = new String(export(doc, "swf"), 0, 3, "ISO-8859-1");
		assertTrue(swf, swf.equals("FWS") || swf.equals("CWS"));

		// jar: the viewer's classes plus the document; jpd: the document alone, read by the viewer
		HashMap jar = unzip(export(doc, "jar"));
		assertTrue(jar.containsKey("com/hg/jpd/0/info"));
		assertTrue(jar.containsKey("com/hg/docviewer/JpdFrame.class"));
		byte[] jpd = export(doc, "jpd");
		HashMap parts2 = unzip(jpd);
		HashMap docParts = new HashMap();
		for (Object k : parts2.keySet()) {
			String name = (String) k;
			// The prefix "com/hg/jpd/0/" is 13 characters long, so substring(13) leaves the part
			// name the viewer expects, such as "info".
			if (name.startsWith("com/hg/jpd/0/")) {
				docParts.put(name.substring(13), new ByteArrayInputStream((byte[]) parts2.get(name)));
			}
		}
		assertEquals(doc.pageCount, new JpdDocument(docParts).pageCount);
		// Opening the viewer frame needs a display, so this step is skipped in headless runs.
		if (!GraphicsEnvironment.isHeadless()) {
			File f = File.createTempFile("export", ".jpd");
			f.deleteOnExit();
			FileOutputStream fout = new FileOutputStream(f);
			fout.write(jpd);
			fout.close();
			JpdFrame frame = new JpdFrame();
			try {
				frame.viewer.open(f.getPath());
				assertEquals(doc.pageCount, frame.viewer.getPageCount());
			} finally {
				frame.dispose();
			}
		}

		// doc, rtf: RTF read by Swing's RTF reader
		for (String fmt : new String[] { "doc", "rtf" }) {
			DefaultStyledDocument sd = new DefaultStyledDocument();
			new RTFEditorKit().read(new ByteArrayInputStream(export(doc, fmt)), sd, 0);
			String t = sd.getText(0, sd.getLength());
			assertTrue(t, t.indexOf("Report for World") >= 0 && t.indexOf("42") >= 0);
		}

		// docx: the package's main part
		HashMap docx = unzip(export(doc, "docx"));
		assertTrue(docx.containsKey("[Content_Types].xml"));
		String docXml = xml((byte[]) docx.get("word/document.xml")).asXML();
		assertTrue(docXml.indexOf("Report for World") >= 0);
		// 字号为整数的半磅
		assertTrue(docXml, docXml.indexOf("<w:sz w:val=") >= 0 && !docXml.matches("(?s).*<w:sz w:val=\"[0-9]*\\..*"));

		// images: one page per entry plus meta.xml
		for (String fmt : new String[] { "png", "jpg" }) {
			// The format "png.zip" gives a zip with entry 1.png for the first page, plus meta.xml
			// whose page element carries the page count.
			HashMap img = unzip(export(doc, fmt + ".zip"));
			assertNotNull(ImageIO.read(new ByteArrayInputStream((byte[]) img.get("1." + fmt))));
			assertEquals(String.valueOf(doc.pageCount),
					xml((byte[]) img.get("meta.xml")).getRootElement().element("page").attributeValue("count"));
		}
	}

	/** 自由图形(DocElement)写入HTML；中文以嵌入的TrueType字体写入PDF；txt按输出参数_charset编码 */
	@Test
	public void exportsFreeShapesAndChineseText() throws Exception {
		XDoc doc = new XDoc();
		TextParagraph p = new TextParagraph(doc);
		p.children.add(run(doc, "你好 Hello"));
		doc.paraList.add(p);
		DocElement shape = new DocElement(doc);
		TextParagraph sp = new TextParagraph(doc);
		sp.children.add(run(doc, "图形"));
		shape.children.add(sp);
		doc.shapeList.add(shape);
		doc = TextUtil.buildDoc(null, doc, new HashMap());
		assertTrue(text(export(doc, "htm")).indexOf("图形") >= 0);
		String pdf = new PdfTextExtractor(new PdfReader(export(doc, "pdf"))).getTextFromPage(1);
		assertTrue(pdf, pdf.indexOf("你好 Hello") >= 0 && pdf.indexOf("图形") >= 0);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		HashMap params = new HashMap();
		params.put("_charset", "GBK");
		DocExporter.exportFormat(doc, out, "txt", params);
		assertTrue(out.toString("GBK"), out.toString("GBK").indexOf("你好 Hello") >= 0);
	}

	/** 模板的标题段落之后换页：两页；标题中有一个图形，另有一个自由图形 */
	static XDoc runTwoPages() throws Exception {
		// Breaking after the heading puts the table on a second page; one shape sits in the
		// heading and a second is free.
		XDoc doc = template();
		((TextParagraph) doc.paraList.get(0)).breakPage = true;
		((TextParagraph) doc.paraList.get(0)).children.add(new DocElement(doc));
		DocElement shape = new DocElement(doc);
		shape.margin = 2;
		doc.shapeList.add(shape);
		return TextUtil.buildDoc(null, doc, new HashMap());
	}

	static int count(String s, String part) {
		// The limit -1 keeps trailing empty strings, so the piece count minus one is the number of
		// matches: "aXbX" split on X gives 3 pieces, count 2. The part is a regular expression.
		return s.split(part, -1).length - 1;
	}

	/** ps, eps, swf：图形的每个副本都释放(q与Q成对)，后面的内容不被裁掉；多页ps每页showpage */
	@Test
	public void vectorExportsKeepLaterContentAndShowPages() throws Exception {
		XDoc doc = runTwoPages();
		String ps = text(export(doc, "ps"));
		// Two pages must end with exactly two showpage lines.
		assertEquals(2, count(ps, "\nshowpage\n"));
		// Each q (save graphics state) must have a matching Q (restore); an unmatched q would
		// leave a clip in force over later content.
		assertEquals(count(ps, "\nq\n"), count(ps, "\nQ\n"));
		String eps = text(export(doc, "eps"));
		assertEquals(count(eps, "\nq\n"), count(eps, "\nQ\n"));
		assertTrue(export(doc, "swf").length > 100);
	}

	/** xls：每页一个工作表，换页段落之后的内容在第二个工作表 */
	@Test
	public void xlsSheetPerPage() throws Exception {
		HSSFWorkbook wb = new HSSFWorkbook(new ByteArrayInputStream(export(runTwoPages(), "xls")));
		assertEquals(2, wb.getNumberOfSheets());
		assertTrue(sheetText(wb.getSheetAt(0)).indexOf("Report for") >= 0);
		assertTrue(sheetText(wb.getSheetAt(1)).indexOf("Apple") >= 0);
	}

	/** 粗体文字：字体没有粗体字形(缺少的字体改用的中西文字体)时描边加粗，文字仍在 */
	@Test
	public void boldTextStaysBoldInPdf() throws Exception {
		com.hg.xdoc.XDoc doc = new com.hg.xdoc.XDoc("<xdoc><body><para><text TEXT='Bold 粗体' fontStyle='1'/></para></body></xdoc>");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		com.hg.xdoc.XDocIO.write(doc.run(new HashMap()), out, "pdf");
		PdfReader pdf = new PdfReader(out.toByteArray());
		assertTrue(new PdfTextExtractor(pdf).getTextFromPage(1).indexOf("Bold 粗体") >= 0);
		// Passes if the page draws text in render mode 2 (fill and stroke) or if the PDF names a
		// bold font.
		assertTrue(new String(pdf.getPageContent(1), "ISO-8859-1").indexOf("2 Tr") > 0
				|| com.lowagie.text.pdf.BaseFont.getDocumentFonts(pdf).toString().indexOf("Bold") > 0);
	}

	static String sheetText(HSSFSheet sheet) {
		StringBuffer sb = new StringBuffer();
		for (int r = 0; r <= sheet.getLastRowNum(); r++) {
			if (sheet.getRow(r) == null) {
				continue;
			}
			// getLastCellNum is one past the last cell index, so c stops before it; rows and cells
			// that do not exist are skipped.
			for (int c = 0; c < sheet.getRow(r).getLastCellNum(); c++) {
				if (sheet.getRow(r).getCell(c) != null) {
					sb.append(sheet.getRow(r).getCell(c).toString()).append(' ');
				}
			}
		}
		return sb.toString();
	}

	@Test(expected = com.hg.util.HgException.class)
	public void unknownFormatFailsBeforeWriting() throws Exception {
		// The format is checked first, so an unknown name throws HgException.
		DocExporter.exportFormat(new XDoc(), new ByteArrayOutputStream(), "nosuchformat", new HashMap());
	}
}
