/*
 * A document view for a "for" block; a copy is built on a clone of the model, and the view's icon
 * key is "for".
 */
package com.hg.doc;

/**
 * View for a "for" block.
 */
public class ForBlock extends DocView {

    public ForBlock(DocBuilder editor, DocData model) {
        super(editor, model);
    }
    
    public ForBlock(DocBuilder editor, XDoc doc) {
        this(editor, new DocData(doc));
    }

    protected DocView createCopy() {
        ForBlock fb = new ForBlock(editor, (DocData) model.clone());
        return fb;
    }

	protected String getIconName() {
		return "for";
	}
}
