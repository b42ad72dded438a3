/*
 * View for InputField elements; createCopy clones the field into a new FormShape, and its icon
 * name is input.
 */
package com.hg.doc;

/**
 * 输入项(InputField)的视图: 文本框、按钮等表单控件.
 */
public class FormShape extends DocView {
	public FormShape(DocBuilder editor, InputField input) {
		super(editor, input);
	}

	public FormShape(DocBuilder editor, XDoc doc) {
		this(editor, new InputField(doc));
	}

	protected DocView createCopy() {
		return new FormShape(editor, (InputField) model.clone());
	}

	protected String getIconName() {
		return "input";
	}
}
