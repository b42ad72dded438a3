package com.hg.doc;

/**
 * View for a "for" block.
 */
public class ForBlock extends DocView {

    public ForBlock(DocEditor editor, BlockModel model) {
        super(editor, model);
    }
    
    public ForBlock(DocEditor editor, XDoc doc) {
        this(editor, new BlockModel(doc));
    }

    protected DocView createCopy() {
        // The copy gets the result of model.clone() rather than the original's model instance.
        ForBlock fb = new ForBlock(editor, (BlockModel) model.clone());
        return fb;
    }

	protected String getIconName() {
		return "for";
	}
}
