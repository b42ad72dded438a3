/*
 * Wraps an internal com.hg.doc.XDoc for public use: it parses template XML, fills it with
 * parameters, serializes it back and renders page index 0 to an image. Scale changes write
 * straight into the wrapped document.
 */
package com.hg.xdoc;

import com.hg.doc.DocPrinter;
import com.hg.doc.ShapeFactory;
import com.hg.doc.TextUtil;
import com.hg.doc.XmlReader;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PrinterException;
import java.util.Map;

/**
 * XBuilder文档。
 */
public class XDoc {
	public static final String VERSION = "6.9.7";
	private com.hg.doc.XDoc doc;

	/**
	 * Lets package classes such as XDocIO and XDocBuilder reach the wrapped document.
	 */
	protected com.hg.doc.XDoc getInner() {
		return doc;
	}

	protected XDoc(com.hg.doc.XDoc doc) {
		this.doc = doc;
	}

	/**
	 * 构造一个文档。
	 * @param xml XBuilder文档XML字符串
	 * @throws Exception，发生异常
	 */
	public XDoc(String xml) throws Exception {
		this(XmlReader.parse(xml, false));
	}

	public double getScale() {
		return doc.scale;
	}

	public void setScale(double scale) {
		doc.scale = scale;
	}

	public XDoc run(Map parameters) throws Exception {
		com.hg.doc.XDoc doc2 = TextUtil.buildDoc(null, getInner(), parameters);
		return new XDoc(doc2);
	}

	public String toXml() {
		return XmlReader.toXml(getInner());
	}

	/**
	 * 返回模板图片。
	 * @return 模板图片
	 */
	public BufferedImage toImg() {
		// The image matches the paper size, and TYPE_INT_ARGB leaves undrawn areas transparent; a
		// PrinterException is swallowed, so whatever was drawn is returned.
		BufferedImage img = new BufferedImage(doc.getPaper().getWidth(), doc
				.getPaper().getHeight(), BufferedImage.TYPE_INT_ARGB);
		try {
			Graphics2D g2d = (Graphics2D) img.getGraphics();
			ShapeFactory.enableHighQualityRendering(g2d);
			new DocPrinter(doc).print(g2d, null, 0);
		} catch (PrinterException e) {
		}
		return img;
	}
}
