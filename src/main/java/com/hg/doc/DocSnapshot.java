/*
 * Captures the editor's synced document as XML at construction; reload parses it back, carries
 * over the current url and installs it.
 */
package com.hg.doc;

/**
 * 撤销记录：某一时刻编辑中文档(先同步编辑器的内容)的XML，reload时恢复到编辑器。
 */
public class DocSnapshot {

	private PageEditor editor;
	private String xml;

	public DocSnapshot(UndoHistory history) {
		this.editor = history.owner;
		this.xml = XmlReader.toXml(editor.syncDocument());
	}

	public void reload() throws Exception {
		XDoc old = editor.getDocument();
		XDoc doc = XmlReader.parse(xml, false);
		doc.url = old.url;
		editor.setDocument(doc);
	}
}
