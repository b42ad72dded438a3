/*
 * Builds a document from an XML string holding a parameter, styled text, a two-by-two table and a
 * rectangle. It writes the document in both xdoc and zdoc form and checks that each reads back to
 * the same XML. It then runs the document with a parameter map and renders it to an image.
 */
package com.hg.xdoc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * 公开接口XDoc/XDocIO：建文档(文字、表格、图形、参数)，存为xdoc与zdoc，读回相同；带参数运行
 */
public class XDocApiTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The text holds a {%P('who')%} placeholder, which a run fills from the who parameter; the
	 * param element gives its caption and default value.
	 */
	static final String XML = "<xdoc><meta title='示例'/><param name='who' caption='名字' value='世界'/>"
			+ "<body><para heading='1'><text TEXT=\"你好，&#10;{%P('who')%}\" fontColor='#ff0000'/></para>"
			+ "<para><table name='t' rows='20,20' cols='60,60' width='120' height='40'>"
			+ "<cell row='1' col='1'><para><text TEXT='甲'/></para></cell>"
			+ "<cell row='2' col='2'><para><text TEXT='乙'/></para></cell></table></para>"
			+ "<rect name='box' left='10' top='200' width='80' height='30' fillColor='#00ff00'/></body></xdoc>";

	@Test
	public void createSaveLoadRun() throws Exception {
		XDoc doc = new XDoc(XML);
		String xml = doc.toXml();
		assertTrue(xml, xml.indexOf("<table") > 0 && xml.indexOf("<rect") > 0);
		File xdoc = new File(tmp.getRoot(), "a.xdoc");
		File zdoc = new File(tmp.getRoot(), "a.zdoc");
		XDocIO.write(doc, xdoc);
		XDocIO.write(doc, zdoc);
		assertEquals(xml, XDocIO.read(xdoc).toXml());
		assertEquals(xml, XDocIO.read(zdoc).toXml());

		HashMap params = new HashMap();
		params.put("who", "XDoc");
		// Running with who set to XDoc replaces the placeholder, while the &#10; newline stays
		// encoded in the output.
		String run = doc.run(params).toXml();
		assertTrue(run, run.indexOf("你好，&#10;XDoc") > 0);
		assertTrue(run, run.indexOf("甲") > 0 && run.indexOf("乙") > 0);
	}

	/** 页面中部一行什么也不画：页边距处没有黑框 */
	@Test
	public void noFrameAtPageMargins() throws Exception {
		BufferedImage img = new XDoc(XML).run(new HashMap()).toImg();
		for (int x = 0; x < img.getWidth(); x++) {
			// Shifting right by 24 takes the alpha byte, so 0 across the middle row means every
			// pixel there is fully transparent.
			assertEquals("x=" + x, 0, img.getRGB(x, img.getHeight() / 2) >>> 24);
		}
	}
}
