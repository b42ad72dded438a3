/*
 * A DocView whose createCopy builds another DocView2 with the same editor and a clone of the
 * model.
 */
package com.hg.doc;

public class DocView2 extends DocView {

	public DocView2(DocBuilder editor, DocSource model) {
		super(editor, model);
	}

	public DocView2(DocBuilder editor, XDoc doc) {
		this(editor, new DocSource(doc));
	}

	protected DocView createCopy() {
		return new DocView2(this.editor, (DocSource) this.model.clone());
	}

}
