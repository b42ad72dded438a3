/*
 * View of a sub-document element, built from a SubDocElement or by wrapping an XDoc in a new one;
 * copies clone the model.
 */
package com.hg.doc;

/**
 * 子文档元素的视图.
 */
public class XDocEditor extends DocView {
	public XDocEditor(DocBuilder editor, SubDocElement subDoc) {
		super(editor, subDoc);
	}

	public XDocEditor(DocBuilder editor, XDoc doc) {
		this(editor, new SubDocElement(doc));
	}

	protected DocView createCopy() {
		return new XDocEditor(editor, (SubDocElement) model.clone());
	}

	protected String getIconName() {
		return "xdoc";
	}
}
