/*
 * View for a FieldElement, built either around a given element or around a new empty one. Copies
 * clone the model, and the icon name is "column".
 */
package com.hg.doc;

/**
 * 字段循环(FieldElement)的视图.
 */
public class ColumnPanel extends DocView {
	public ColumnPanel(DocBuilder editor, FieldElement field) {
		super(editor, field);
	}

	public ColumnPanel(DocBuilder editor, XDoc doc) {
		this(editor, new FieldElement(doc));
	}

	protected DocView createCopy() {
		return new ColumnPanel(editor, (FieldElement) model.clone());
	}

	protected String getIconName() {
		return "column";
	}
}
