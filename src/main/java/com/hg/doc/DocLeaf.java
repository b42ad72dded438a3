/*
 * Wraps a LayoutUnits chart model in a DocView, building one from an XDoc when needed; copies wrap
 * model.clone() instead of the same model reference.
 */
package com.hg.doc;

/**
 * 图表元素(LayoutUnits)的视图.
 */
public class DocLeaf extends DocView {
	public DocLeaf(DocBuilder editor, LayoutUnits chart) {
		super(editor, chart);
	}

	public DocLeaf(DocBuilder editor, XDoc doc) {
		this(editor, new LayoutUnits(doc));
	}

	protected DocView createCopy() {
		return new DocLeaf(editor, (LayoutUnits) model.clone());
	}

	protected String getIconName() {
		return "chart";
	}
}
