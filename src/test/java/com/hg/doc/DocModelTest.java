/*
 * Builds documents through the model API or as xdoc XML, runs them with TextUtil.buildDoc or
 * com.hg.xdoc.XDoc.run, and checks the result. One test saves a document to a file with XDocIO and
 * reads it back unchanged. Others cover table cells expanded from SQL rows, with and without rows,
 * tables taller than a page, chart ranges, text boxes spliced into a paragraph, and a run that
 * names an unknown data set. The SQL in the cells is evaluated by the run itself, as no connection
 * is passed.
 */
package com.hg.doc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hg.util.HgException;
import com.hg.xdoc.XDocIO;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * 文档模型：用API建文档、经XDocIO存取；表格单元按数据展开；拼入段落的文本框；数据集出错
 */
public class DocModelTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Builds one cell element; the text goes into a double-quoted TEXT attribute, so callers must
	 * not put double quotes in it.
	 */
	private static String cell(String name, int row, int col, String extra, String text) {
		return "<cell name='" + name + "' row='" + row + "' col='" + col + "' " + extra + "><para><text TEXT=\"" + text
			+ "\"/></para></cell>";
	}

	/** 文字、表格、线条和弧形存为xdoc再读回：XML相同，各图元仍是原来的类 */
	@Test
	public void saveAndLoadKeepsDocument() throws Exception {
		XDoc doc = new XDoc();
		doc.metaMap.put("title", "示例");
		TextParagraph para = new TextParagraph(doc);
		TextRun2 run = new TextRun2(doc);
		run.text = "你好";
		run.fontColor = Color.BLUE;
		para.children.add(run);
		Table table = new Table(doc);
		// One row and two columns; the loaded table's row heights come back as "20".
		table.setDimensions(1, 2);
		for (int c = 0; c < 2; c++) {
			TableCell cell = new TableCell(doc);
			cell.col = c;
			DocElement.setText(cell, "格" + c);
			table.children.add(cell);
		}
		para.children.add(table);
		doc.paraList.add(para);
		ChartPainter line = new ChartPainter(doc);
		line.x2 = 200;
		doc.shapeList.add(line);
		doc.shapeList.add(new DocSource(doc));

		// The model is turned to XML and wrapped in com.hg.xdoc.XDoc, so the file round trip goes
		// through the public API.
		com.hg.xdoc.XDoc xdoc = new com.hg.xdoc.XDoc(XmlReader.toXml(doc));
		File file = tmp.newFile("t.xdoc");
		XDocIO.write(xdoc, file);
		com.hg.xdoc.XDoc back = XDocIO.read(file);
		assertEquals(xdoc.toXml(), back.toXml());

		// Parsing the XML again must rebuild each element as its own class, not as a generic one.
		XDoc m = XmlReader.parse(back.toXml(), false);
		TextParagraph p = (TextParagraph) m.paraList.get(0);
		assertEquals("你好", ((TextRun2) p.children.get(0)).text);
		assertEquals(Color.BLUE, ((TextRun2) p.children.get(0)).fontColor);
		Table t = (Table) p.children.get(1);
		assertEquals("20", t.rowHeights);
		assertEquals(1, ((TableCell) t.children.get(1)).col);
		assertEquals(200, ((ChartPainter) m.shapeList.get(0)).x2);
		assertTrue(m.shapeList.get(1) instanceof DocSource);
	}

	/** 带查询的表格单元每行一个实例，各取自己的行；右边的单元随之展开 */
	@Test
	public void tableListCellExpandsOneInstancePerRow() throws Exception {
		// Row 1 is a header; cell c1 in row 2 runs a three-row query vertically, and c2 sits to
		// its right.
		String xml = "<xdoc><body><para><table rows='20,20' cols='60,60'>" + cell("h", 1, 1, "", "名称")
			+ cell("h2", 1, 2, "", "值")
			+ cell("c1", 2, 1, "direction='v' sql=\"SELECT 'a' AS NAME UNION ALL SELECT 'b' AS NAME UNION ALL SELECT 'c' AS NAME\"",
				"{%v('c1','NAME')%}{%v('c1','i')%}/{%v('c1','n')%}")
			+ cell("c2", 2, 2, "", "x") + "</table></para></body></xdoc>";
		XDoc res = TextUtil.buildDoc(null, XmlReader.parse(xml, false), new HashMap());
		Table t = (Table) ((TextParagraph) res.paraList.get(0)).children.get(0);
		// The data row becomes three, one per query row, so two rows turn into four.
		assertEquals("20,20,20,20", t.rowHeights);
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < t.children.size(); i++) {
			TableCell c = (TableCell) t.children.get(i);
			sb.append(c.row).append(c.col).append(':').append(c.toString().trim()).append(' ');
		}
		// Row and column are zero-based after the run: c1 prints NAME, its index i and the row
		// count n, giving a1/3, b2/3 and c3/3, and c2's "x" repeats on each new row.
		assertEquals("00:名称 01:值 10:a1/3 20:b2/3 30:c3/3 11:x 21:x 31:x ", sb.toString());
	}

	/** 查询无行的表格单元：表头和表尾留下，没有数据行，右边的单元也没有；横向无列时rtf和txt不输出无跨度的表头 */
	@Test
	public void tableListCellWithoutRowsKeepsHeader() throws Exception {
		String xml = "<xdoc><body><para><table rows='20,20,20' cols='60,60'>" + cell("h", 1, 1, "", "名称")
			+ cell("h2", 1, 2, "", "值")
			+ cell("c1", 2, 1, "direction='v' sql=\"SELECT NAME FROM (SELECT 'a' AS NAME) T WHERE NAME = 'b'\"", "{%v('c1','NAME')%}")
			+ cell("c2", 2, 2, "", "x") + cell("f", 3, 1, "", "合计") + cell("f2", 3, 2, "", "0") + "</table></para></body></xdoc>";
		// The empty query removes the data row: three rows of 20 become two, the footer stays and
		// c2's "x" is gone.
		String run = new com.hg.xdoc.XDoc(xml).run(new HashMap()).toXml();
		assertTrue(run, run.indexOf("rows=\"20,20\"") > 0 && run.indexOf("合计") > 0 && run.indexOf("TEXT=\"x\"") < 0);
		// The second table expands horizontally from a query with no rows, so no column is added
		// under the header cell HDR1.
		xml = "<xdoc><body><para><table rows='20,20' cols='60,60'>" + cell("h", 1, 1, "", "HDR1") + cell("h2", 1, 2, "", "HDR2")
			+ cell("c1", 2, 1, "direction='h' sql=\"SELECT NAME FROM (SELECT 'a' AS NAME) T WHERE NAME = 'b'\"", "{%v('c1','NAME')%}")
			+ cell("c2", 2, 2, "", "STATIC") + "</table></para></body></xdoc>";
		com.hg.xdoc.XDoc res = new com.hg.xdoc.XDoc(xml).run(new HashMap());
		File rtf = tmp.newFile("h.rtf");
		XDocIO.write(res, rtf);
		// RTF is 7-bit text, so ISO-8859-1 reads it byte for byte.
		String text = new String(java.nio.file.Files.readAllBytes(rtf.toPath()), "ISO-8859-1");
		assertTrue(text, text.indexOf("HDR1") < 0 && text.indexOf("HDR2") > 0 && text.indexOf("STATIC") > 0);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		XDocIO.write(res, out, "txt");
		// Runs of whitespace collapse to single spaces, so only the words and their order are
		// compared.
		assertEquals("HDR2 STATIC", out.toString("UTF-8").trim().replaceAll("\\s+", " "));
	}

	/** 自动高度的表格按展开后的行定高度，各数据行都输出到PDF */
	@Test
	public void autoHeightTableShowsAllRows() throws Exception {
		// With autoheight the table's height follows the three expanded rows instead of the
		// declared 20.
		String xml = "<xdoc><body><para><table sizeType='autoheight' rows='20' cols='60' width='60' height='20'>"
			+ cell("c", 1, 1, "direction='v' sql=\"SELECT 'r1' AS N UNION ALL SELECT 'r2' AS N UNION ALL SELECT 'r3' AS N\"",
				"{%v('c','N')%}") + "</table></para></body></xdoc>";
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		XDocIO.write(new com.hg.xdoc.XDoc(xml).run(new HashMap()), out, "pdf");
		String text = new PdfTextExtractor(new PdfReader(out.toByteArray())).getTextFromPage(1);
		assertTrue(text, text.indexOf("r1") >= 0 && text.indexOf("r3") >= 0);
	}

	/** 图表的数值范围存入xdoc，也留在运行结果中 */
	@Test
	public void chartKeepsRange() throws Exception {
		String xml = "<xdoc><body><chart name='c' range='0,100' width='200' height='100'/></body></xdoc>";
		com.hg.xdoc.XDoc doc = new com.hg.xdoc.XDoc(xml);
		assertTrue(doc.toXml().indexOf("range=\"0,100\"") > 0);
		assertTrue(doc.run(new HashMap()).toXml().indexOf("range=\"0,100\"") > 0);
	}

	/** 跨页的表格：末页从最后一行开始时，最后一行也输出到PDF(原来分页不结束) */
	@Test(timeout = 30000)
	public void splitTableKeepsLastRow() throws Exception {
		// Three rows of 500 are each taller than a page, so the table spans pages; the timeout
		// makes a pagination that never ends fail the test.
		String xml = "<xdoc><body><para><table sizeType='autoheight' rows='500,500,500' cols='60'>" + cell("a", 1, 1, "", "r1")
			+ cell("b", 2, 1, "", "r2") + cell("c", 3, 1, "", "r3") + "</table></para></body></xdoc>";
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		XDocIO.write(new com.hg.xdoc.XDoc(xml).run(new HashMap()), out, "pdf");
		PdfReader pdf = new PdfReader(out.toByteArray());
		StringBuffer text = new StringBuffer();
		// PDF pages are numbered from 1; text from all pages is joined before searching.
		for (int i = 1; i <= pdf.getNumberOfPages(); i++) {
			text.append(new PdfTextExtractor(pdf).getTextFromPage(i));
		}
		assertTrue(text.toString(), text.indexOf("r1") >= 0 && text.indexOf("r3") >= 0);
	}

	/** 拼入段落的文本框：其段落并入所在段落，段落之外的图形也留在段落中 */
	@Test
	public void splicedTextBoxKeepsShapes() throws Exception {
		// The text box's text holds escaped XML: a paragraph with run B and a rect named r1
		// outside it.
		String xml = "<xdoc><body><para><text TEXT='A'/><textbox tarType='text' text=\""
			+ "&lt;para&gt;&lt;text TEXT='B'/&gt;&lt;/para&gt;&lt;rect name='r1'/&gt;\"/></para></body></xdoc>";
		XDoc res = TextUtil.buildDoc(null, XmlReader.parse(xml, false), new HashMap());
		TextParagraph p = (TextParagraph) res.paraList.get(0);
		// The box's paragraph joins the outer one, so the text reads "AB" and the rect follows the
		// two runs as the third child.
		assertEquals("AB", p.toString());
		assertEquals("r1", ((DocElement) p.children.get(2)).id);
	}

	/** 引用不存在的数据集时运行报错 */
	@Test
	public void unknownDataSetFailsTheRun() throws Exception {
		String xml = "<xdoc><body><list name='l' rowset='nosuch'/></body></xdoc>";
		try {
			TextUtil.buildDoc(null, XmlReader.parse(xml, false), new HashMap());
			fail();
		} catch (HgException e) {
			// The error message must name the missing data set.
			assertTrue(e.getMessage(), e.getMessage().indexOf("nosuch") >= 0);
		}
	}
}
