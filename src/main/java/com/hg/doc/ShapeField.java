/*
 * Document view whose model is a GroupShape; a document is wrapped in a new GroupShape, and copies
 * clone the model.
 */
package com.hg.doc;

public class ShapeField extends DocView 
{
	public ShapeField(DocBuilder builder, GroupShape shape)
	{
		super(builder, shape);
	}

	public ShapeField(DocBuilder builder, XDoc doc)
	{
		this(builder, new GroupShape(doc));
	}

	protected DocView createCopy()
	{
		return new ShapeField(editor, (GroupShape)model.clone());
	}
	
	protected String getIconName()
	{
		return "gshape";
	}
}
