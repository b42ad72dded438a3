/*
 * Editor view for a TextShape whose language is html. The XDoc constructor creates a new empty
 * html shape, and copies wrap a clone of the model.
 */
package com.hg.doc;

/**
 * HTML文本元素(语言为html的TextShape)的视图.
 */
public class HtmlPanel extends DocView {
	public HtmlPanel(DocBuilder editor, TextShape html) {
		super(editor, html);
	}

	public HtmlPanel(DocBuilder editor, XDoc doc) {
		this(editor, createHtml(doc));
	}

	private static TextShape createHtml(XDoc doc) {
		TextShape shape = new TextShape(doc);
		shape.language = "html";
		return shape;
	}

	protected DocView createCopy() {
		return new HtmlPanel(editor, (TextShape) model.clone());
	}

	protected String getIconName() {
		return "html";
	}
}
