/*
 * Editor view for an ImageElement. The XDoc constructor creates a new element, and copies wrap a
 * clone of the model.
 */
package com.hg.doc;

/**
 * 图片元素的视图.
 */
public class ImageComponent extends DocView {
	public ImageComponent(DocBuilder editor, ImageElement image) {
		super(editor, image);
	}

	public ImageComponent(DocBuilder editor, XDoc doc) {
		this(editor, new ImageElement(doc));
	}

	protected DocView createCopy() {
		return new ImageComponent(editor, (ImageElement) model.clone());
	}

	protected String getIconName() {
		return "img";
	}
}
