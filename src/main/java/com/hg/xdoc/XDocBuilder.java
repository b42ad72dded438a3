/*
 * Public Swing facade over the internal DocBuilder editor, where each method forwards to it and
 * wraps or unwraps XDoc objects on the way. Methods taking paths or XML catch any Throwable and
 * report it in an error dialog, so their callers never receive the failure.
 */
package com.hg.xdoc;

import com.hg.doc.DocBuilder;
import com.hg.swing.ErrorHandler;
import com.hg.util.SysManager;

import java.awt.BorderLayout;

import javax.swing.JComponent;

/**
 * XBuilder文档编辑器。
 */
public class XDocBuilder extends JComponent {
	private DocBuilder docBuilder;

	public XDocBuilder() {
		SysManager.init();
		docBuilder = new DocBuilder();
		setLayout(new BorderLayout());
		add(docBuilder, BorderLayout.CENTER);
	}

	/**
	 * 获取打开的文档数量。
	 * @return
	 */
	public int getXDocCount(){
		return this.docBuilder.getTabCount();
	}

	/**
	 * 激活的文档页索引。
	 * @return
	 */
	public int activeIndex(){
		return docBuilder.getSelectedTab();
	}

	/**
	 * 激活的文档页索引。
	 * @param index 页索引
	 */
	public void activeXDoc(int index){
		docBuilder.selectTab(index);
	}

	/**
	 * 获取模板编辑器内当前的模板。
	 * 
	 * @return 当前模板
	 */
	public XDoc getXDoc() {
		return new XDoc(docBuilder.getActiveView().getDocument());
	}

	public XDoc getXDoc(int index) {
		// As a side effect, the given tab becomes the selected one in the editor.
		docBuilder.selectTab(index);
		return new XDoc(docBuilder.getActiveView().getDocument());
	}

	/**
	 * 设置模板编辑器内当前的模板。
	 * 
	 * @param doc 新的模板
	 */
	public void setXDoc(XDoc doc) {
		// Replaces the editor's current document through setDocument, whereas open(XDoc) goes
		// through showDocument.
		docBuilder.setDocument(doc.getInner());
	}

	/**
	 * 设置模板编辑器内当前的模板。
	 * 
	 * @param xml 模板XML字符串
	 */
	public void setXml(String xml) {
		try {
			// If the XML fails to parse, the error is shown and setXDoc is never reached, so the
			// current document stays.
			setXDoc(new XDoc(xml));
		} catch (Throwable e) {
			ErrorHandler.showError(docBuilder, e);
		}
	}

	/**
	 * 弹出文件打开对话框。
	 */
	public void open() {
		docBuilder.openFile();
	}

	/**
	 * 打开模板。
	 * 
	 * @param doc 要打开的模板
	 */
	public void open(XDoc doc) {
		docBuilder.showDocument(doc.getInner());
	}

	/**
	 * 打开模板。
	 * 
	 * @param xml 要打开的模板XML字符串
	 */
	public void openXml(String xml) {
		try {
			open(new XDoc(xml));
		} catch (Throwable e) {
			ErrorHandler.showError(docBuilder, e);
		}
	}

	/**
	 * 打开模板。
	 * 
	 * @param xdocPath 模板文件路径
	 */
	public void open(String xdocPath) {
		try {
			// Reads with the default xdoc format.
			open(XDocIO.read(xdocPath));
		} catch (Throwable e) {
			ErrorHandler.showError(docBuilder, e);
		}
	}

	/**
	 * 打开模板。
	 * 
	 * @param xdocPath 模板文件路径
	 * @param format 模板格式
	 */
	public void open(String xdocPath, String format) {
		try {
			open(XDocIO.read(xdocPath, format));
		} catch (Throwable e) {
			ErrorHandler.showError(docBuilder, e);
		}
	}

	/**
	 * 创建空模板。
	 */
	public void create() {
		docBuilder.newDocument();
	}

	/**
	 * 以指定模板创建新文档。
	 */
	public void create(XDoc doc) {
		// Blanks the url on the caller's own inner document, which getInner returns without
		// copying, before showing it.
		doc.getInner().url = "";
		docBuilder.showDocument(doc.getInner());
	}

	/**
	 * 显示模板保存对话框，并保存模板。
	 */
	public void save() {
		docBuilder.save(false);
	}

	/**
	 * 保存模板。
	 * 
	 * @param xdocPath 保存路径
	 * @param format 存储格式
	 */
	public void save(String xdocPath, String format) {
		try {
			// Exports whatever document is active at call time.
			XDocIO.write(getXDoc(), xdocPath, format);
		} catch (Throwable e) {
			ErrorHandler.showError(docBuilder, e);
		}
	}

	/**
	 * 显示打印对话框。
	 */
	public void print() {
		docBuilder.printDocument();
	}

	/**
	 * 打印文档。
	 * 
	 * @param printerName 打印机名称
	 */
	public void print(String printerName) {
		try {
			// Prints the active document to the named printer through XDocIO.
			XDocIO.print(getXDoc(), printerName);
		} catch (Throwable e) {
			ErrorHandler.showError(docBuilder, e);
		}
	}

	/**
	 * 关闭当前的文档。
	 */
	public void close() {
		docBuilder.closeTab(true);
	}

	/**
	 * 保存配置。
	 */
	public void saveOption() {
		docBuilder.saveSettings();
	}

	/**
	 * 显示关于对话框。
	 */
	public void about() {
		docBuilder.showAbout();
	}

	public static void main(String[] args) {
		// Starts the stand-alone editor by handing the command-line arguments to
		// DocBuilder.launch.
		DocBuilder.launch(args);
	}
}
