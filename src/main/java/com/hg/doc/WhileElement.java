package com.hg.doc;

public class WhileElement extends DocView {
	public WhileElement(DocEditor editor, WhileBlock block) {
		super(editor, block);
	}

	public WhileElement(DocEditor editor, XDoc document) {
		this(editor, new WhileBlock(document));
	}

	protected DocView createCopy() {
		return new WhileElement(editor, (WhileBlock) model.clone());
	}

	protected String getIconName() {
		return "while";
	}
}
