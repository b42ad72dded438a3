/*
 * Runs documents against rows in a local database and checks the text they produce. createData
 * runs once before any test. It points the home path at a temporary folder, writes
 * conf/docLanguage.xml there and fills table SALES in database DOCDB. Each test then builds a
 * document with TextUtil.buildDoc, from the sales.xdoc resource or from inline XML. text()
 * flattens all text runs into one string, and the test checks substrings of it or its |-separated
 * fields. The tests only read DOCDB, so they don't depend on each other's order.
 */
package com.hg.doc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.hg.util.FilePath;
import com.hg.util.SysManager;

import java.io.File;
import java.io.FileOutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * 用应用数据库中的数据运行文档(TextUtil.buildDoc，即XDoc.run的做法)：参数、数据集、分组、交叉表、页集、标题目录；
 * 文档SQL函数；运行规则
 */
public class DocRunTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void createData() throws Exception {
		// The home path must be set before any document runs, so that conf/docLanguage.xml is
		// found under it; docFunctionsInExpressions relies on this for DOC_TRANS('你好') to become
		// Hello.
		SysManager.homePath = FilePath.normalize(tmp.getRoot().getPath());
		tmp.newFolder("conf");
		FileOutputStream lang = new FileOutputStream(new File(tmp.getRoot(), "conf/docLanguage.xml"));
		lang.write("<languages><language name='en'><item from='你好' to='Hello'/></language></languages>".getBytes("UTF-8"));
		lang.close();
		// Loads the local driver class so that DriverManager can find it for the jdbc:hg:loc: URLs
		// below.
		Class.forName("com.hg.jdbc.HgLocDriver");
		// The URL names no database; this connection only creates DOCDB, and every later
		// connection names DOCDB.
		Connection manager = DriverManager.getConnection("jdbc:hg:loc:", "hg", "hg");
		manager.createStatement().execute("CREATE DATABASE DOCDB");
		manager.close();
		Connection c = DriverManager.getConnection("jdbc:hg:loc:DOCDB", "hg", "hg");
		Statement st = c.createStatement();
		st.execute("CREATE TABLE SALES (DEPT VARCHAR, NAME VARCHAR, AMOUNT BIGINT)");
		// Five rows: dept A totals 10+20=30, B totals 5+7=12, C totals 1, and the grand total is
		// 43. These numbers reappear in the assertions.
		String[] rows = { "'A','a',10", "'A','b',20", "'B','c',5", "'B','d',7", "'C','e',1" };
		for (int i = 0; i < rows.length; i++) {
			st.execute("INSERT INTO SALES (DEPT, NAME, AMOUNT) VALUES (" + rows[i] + ")");
		}
		c.close();
	}

	/** 文档中全部文字串，以|分隔 */
	static String text(XDoc doc) {
		// Takes paragraphs first, then shapes, so the order in the string follows the layout
		// lists. Each text run adds its text plus '|', so runs "a" and "b" give "a|b|", and a
		// document with no runs gives "".
		StringBuffer sb = new StringBuffer();
		ArrayList all = new ArrayList(doc.paraList);
		all.addAll(doc.shapeList);
		for (int i = 0; i < all.size(); i++) {
			collect((ElementLayout) all.get(i), sb);
		}
		return sb.toString();
	}

	/**
	 * Walks depth first and appends a run's own text before its children's text.
	 */
	private static void collect(ElementLayout e, StringBuffer sb) {
		if (e instanceof TextRun2) {
			sb.append(((TextRun2) e).getText()).append('|');
		}
		for (int i = 0; i < e.children.size(); i++) {
			collect((ElementLayout) e.children.get(i), sb);
		}
	}

	static XDoc template() throws Exception {
		// Reads a new template on each call, so every build starts from the same resource.
		return XmlReader.read(DocRunTest.class.getResourceAsStream("sales.xdoc"), false);
	}

	@Test
	public void runWithSqlData() throws Exception {
		// 参数留空：全部行
		XDoc res = TextUtil.buildDoc(null, template(), new HashMap());
		String all = text(res);
		assertTrue(all, all.indexOf("1.a=10|") >= 0);
		assertTrue(all, all.indexOf("5.e=1|") >= 0);
		assertEquals("销售全部", res.getMeta("title"));
		// 分组：各组明细之后是小计，最后是合计
		assertTrue(all, all.indexOf("|-a|-b|小计A:30|-c|-d|小计B:12|-e|小计C:1|合计:43|") >= 0);
		// 交叉表的分组值
		assertTrue(all, all.indexOf("|e|") >= 0);
		// 5行每页2行：3页，每页取本页的行
		assertTrue(all, all.indexOf("|第1页|~a|~b|第2页|~c|~d|第3页|~e|") >= 0);
		assertTrue(all, all.indexOf("第4页|") < 0);
		// 标题目录
		assertTrue(all, all.indexOf("[1]明细|") >= 0);
		assertTrue(all, all.indexOf("[5]目录|") >= 0);

		HashMap params = new HashMap();
		// With dept B only rows c and d remain. They are numbered from 1 again, and row a with
		// amount 10 must be absent.
		params.put("dept", "B");
		String b = text(TextUtil.buildDoc(null, template(), params));
		assertTrue(b, b.indexOf("1.c=5|") >= 0);
		assertTrue(b, b.indexOf("2.d=7|") >= 0);
		assertTrue(b, b.indexOf("=10|") < 0);
		// 只有一个分组值：明细只出现一次
		assertTrue(b, b.indexOf("分组|-c|-d|小计B:12|合计:12|") >= 0);
	}

	@Test
	public void docFunctionsInExpressions() throws Exception {
		// One text run holds many expressions separated by |. Most functions appear in both a long
		// and a short form, and each form should give the same result as the other.
		String xml = "<xdoc><param name='x' value='默认'/>"
				+ "<conn name='db' url='jdbc:hg:loc:DOCDB' user='hg' password='hg'/>"
				+ "<rowset name='s' conn='db' sql='SELECT NAME FROM SALES ORDER BY NAME'/>"
				+ "<body><rect name='box' width='123'/><para><text TEXT=\""
				+ "{%DOC_PARAM('x')%}|{%P('y','无')%}|{%DOC_ATT('box','width')%}|{%A('box','width')%}|"
				+ "{%DOC_SET('s')%}|{%Q('db','SELECT COUNT(*) FROM SALES')%}|{%DOC_QRY('db','SELECT MAX(AMOUNT) FROM SALES')%}|"
				+ "{%DOC_TRANS('你好')%}|{%T('hi')%}|{%DOC_XVAL('/r/item/@id')%}|{%XV('/r/item')%}|"
				+ "{%DOC_XNAME('/r/item')%}|{%XN('/r')%}|{%DOC_XSET('/r/item')%}|{%XS('/r')%}|"
				+ "{%PRINTER()%}|{%CHARSET()%}\"/></para></body></xdoc>";
		HashMap params = new HashMap();
		// _xdata supplies the XML that the XPath functions read, and _lang picks the en entries of
		// the language file written in createData.
		params.put("_xdata", "<r><item id='7'>x</item></r>");
		params.put("_lang", "en");
		XDoc res = TextUtil.buildDoc(null, XmlReader.parse(xml, false), params);
		// The limit -1 keeps trailing empty fields, so field i always belongs to the i-th
		// expression.
		String[] v = text(res).split("\\|", -1);
		assertEquals("默认", v[0]);
		assertEquals("无", v[1]);
		assertEquals("123", v[2]);
		assertEquals("123", v[3]);
		// The rowset is ordered by NAME, so its current value is the first name, a; COUNT(*) gives
		// 5 and MAX(AMOUNT) gives 20.
		assertEquals("a", v[4]);
		assertEquals("5", v[5]);
		assertEquals("20", v[6]);
		assertEquals("Hello", v[7]);
		assertEquals("hi", v[8]);
		assertEquals("7", v[9]);
		assertEquals("x", v[10]);
		assertEquals("item", v[11]);
		assertEquals("r", v[12]);
		// The node-set functions return the matched path with a trailing slash.
		assertEquals("/r/item/", v[13]);
		assertEquals("/r/", v[14]);
		assertTrue(v[15], v[15].indexOf("/*") < 0);
		assertTrue(v[16], v[16].length() > 0 && v[16].indexOf("/*") < 0);
	}

	/**
	 * HP在页眉页脚表达式中取标题的栏号
	 */
	@Test
	public void headColumnInPageHeading() throws Exception {
		// Builds a heading by hand with no layout run. Column 1 is printed as 2 in the page
		// heading expression.
		XDoc doc = new XDoc();
		TextParagraph p = new TextParagraph(doc);
		p.heading = 1;
		Heading h = new Heading(p);
		h.column = 1;
		doc.heads.add(h);
		assertEquals("栏2", TextUtil.formatPageHeading("栏#HP('1')#", doc));
	}

	/**
	 * 表达式求值；出错的查询在文档中以注释报告；横排列表的总宽度为各行宽度之和，自动大小时总高度为展开后的高度
	 */
	@Test
	public void badQueryReportedAndListWidth() throws Exception {
		String xml = "<xdoc><body><para><text TEXT=\"{%1+2%}|{%!SELECT * FROM NOSUCH%}\"/>"
				+ "<list name='d' conn='db' sql='SELECT NAME FROM SALES' layoutMode='1' sizeType='normal' width='30' height='20'/>"
				+ "<list name='h' conn='db' sql='SELECT NAME FROM SALES' layoutMode='1' sizeType='autosize' width='30' height='77'/>"
				+ "<text TEXT=\"{%A('d','totalWidth')%}|{%A('h','totalHeight')%}\"/></para></body>"
				+ "<conn name='db' url='jdbc:hg:loc:DOCDB' user='hg' password='hg'/></xdoc>";
		// A null parameter map is accepted.
		String[] v = text(TextUtil.buildDoc(null, XmlReader.parse(xml, false), null)).split("\\|", -1);
		assertEquals("3", v[0]);
		assertTrue(v[1], v[1].startsWith("{%!SELECT * FROM NOSUCH/*") && v[1].endsWith("*/%}"));
		assertEquals("150", v[2]);
		// 自动大小的列表取展开后的高度，而不是模板的高度
		assertTrue(v[3], v[3].length() > 0 && !v[3].equals("77"));
	}

	/**
	 * 表格单元格自己的sql中的参数表达式在查询前展开
	 */
	@Test
	public void cellSqlExpandsParams() throws Exception {
		// The cell's own SQL contains {%P('dept')%}; it becomes B before the query runs, so the
		// cell repeats for c and d.
		String xml = "<xdoc><conn name='db' url='jdbc:hg:loc:DOCDB' user='hg' password='hg'/><body><para>"
				+ "<table name='t' rows='20' cols='100'><cell name='c' row='1' col='1' conn='db' sql=\"SELECT NAME FROM SALES"
				+ " WHERE DEPT = '{%P('dept')%}' ORDER BY NAME\"><para><text TEXT=\"{%V('c','NAME')%}\"/></para></cell>"
				+ "</table></para></body></xdoc>";
		HashMap params = new HashMap();
		params.put("dept", "B");
		assertEquals("c|d|", text(TextUtil.buildDoc(null, XmlReader.parse(xml, false), params)));
	}

	/**
	 * 分页：换页段落之后另起一页，每页放不下的数据行移到下一页
	 */
	@Test
	public void pageBreaks() throws Exception {
		// BREAK is a placeholder, replaced by false or true to build the two variants.
		String xml = "<xdoc><conn name='db' url='jdbc:hg:loc:DOCDB' user='hg' password='hg'/><body>"
				+ "<para breakPage='BREAK'><text TEXT='封面'/></para><para>"
				+ "<list name='d' conn='db' sql='SELECT NAME FROM SALES' sizeType='normal' width='600' height='400'/></para></body></xdoc>";
		// 每行高400，正文高930：5行占3页
		assertEquals(3, new DocPrinter(TextUtil.buildDoc(null, XmlReader.parse(xml.replaceAll("BREAK", "false"), false), null)).getPageCount());
		// With the break, the cover takes a page of its own ahead of the 3 pages of rows, which
		// gives 4.
		assertEquals(4, new DocPrinter(TextUtil.buildDoc(null, XmlReader.parse(xml.replaceAll("BREAK", "true"), false), null)).getPageCount());
	}

	/**
	 * 设为翻译的文字含单引号时，运行后仍显示原文字
	 */
	@Test
	public void translatedTextWithApostrophe() throws Exception {
		XDoc doc = XmlReader.parse("<xdoc><body><para><text TEXT=\"it's\"/></para></body></xdoc>", false);
		// The first child of the first paragraph is the only text run.
		TextRun2 run = (TextRun2) ((ElementLayout) doc.paraList.get(0)).children.get(0);
		// Marks the run for translation; its text contains an apostrophe and has no entry in the
		// language file.
		new TextRun(null, run).setAttribute("$translate$", "");
		assertEquals("it's|", text(TextUtil.buildDoc(null, doc, null)));
	}
}
