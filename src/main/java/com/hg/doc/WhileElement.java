/*
 * A DocView shown with the "while" icon; its copies wrap a clone of the DocData model with the
 * same editor.
 */
package com.hg.doc;

public class WhileElement extends DocView {
	public WhileElement(DocBuilder editor, DocData block) {
		super(editor, block);
	}

	public WhileElement(DocBuilder editor, XDoc document) {
		this(editor, new DocData(document));
	}

	protected DocView createCopy() {
		return new WhileElement(editor, (DocData) model.clone());
	}

	protected String getIconName() {
		return "while";
	}
}
