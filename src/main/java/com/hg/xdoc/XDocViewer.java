/*
 * Public Swing wrapper around the internal DocViewer: XDoc objects, XML and file paths become
 * documents that are passed to DocViewer.printToPdf, and open, save, print and about are
 * forwarded.
 */
package com.hg.xdoc;

import com.hg.doc.DocViewer;
import com.hg.swing.ErrorHandler;

import java.awt.BorderLayout;

import javax.swing.JApplet;
import javax.swing.JComponent;

/**
 * XBuilder文档查看器。
 */
public class XDocViewer extends JComponent {
	private DocViewer viewer;

	public XDocViewer(JApplet applet) {
		viewer = new DocViewer(applet);
		setLayout(new BorderLayout());
		add(viewer, BorderLayout.CENTER);
	}

	public XDocViewer() {
		// Without an applet, DocViewer receives null.
		this(null);
	}

	/**
	 * 打开一个模板。
	 * @param doc 文档
	 */
	public void open(XDoc doc) {
		// Every open variant that takes a document, XML or a path ends here with the inner
		// document.
		viewer.printToPdf(doc.getInner());
	}

	/**
	 * 打开一个模板。
	 * @param xml 文档XML字符串
	 */
	public void openXml(String xml) {
		// Only Exception is caught here, so Errors such as OutOfMemoryError still propagate,
		// unlike in XDocBuilder.
		try {
			open(new XDoc(xml));
		} catch (Exception e) {
			ErrorHandler.showError(this, e);
		}
	}

	/**
	 * 打开模板文件。
	 * @param file 模板文件
	 */
	public void open(String file) {
		try {
			open(XDocIO.read(file));
		} catch (Exception e) {
			ErrorHandler.showError(this, e);
		}
	}

	/**
	 * 打开模板文件。
	 * @param file 模板文件
	 * @param format 模板文件格式
	 */
	public void open(String file, String format) {
		try {
			open(XDocIO.read(file, format));
		} catch (Exception e) {
			ErrorHandler.showError(this, e);
		}
	}

	/**
	 * 弹出模板文件选择对话框，并打开模板。
	 */
	public void open() {
		viewer.open();
	}

	public void save() {
		viewer.save();
	}

	/**
	 * 显示文档打印对话框。
	 */
	public void print() {
		viewer.print();
	}

	public void about() {
		viewer.about();
	}
}
