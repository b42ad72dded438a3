/*
 * Wraps a TextShape model as a document view whose copies clone the model and which reports the
 * icon name "if".
 */
package com.hg.doc;

public class DocShape extends DocView
{
	public DocShape(DocBuilder aEditor, TextShape aModel)
	{
		super (aEditor, aModel);
	}

	public DocShape(DocBuilder document, XDoc aDoc)
	{
		this(document, new TextShape(aDoc));
	}

	protected DocView createCopy()
	{
		return new DocShape(editor, (TextShape)model.clone());
	}
	
	protected String getIconName()
	{
		return "if";
	}
}
