package com.hg.doc;

public class TextDocItem extends DocView
{
	public TextDocItem(DocBuilder editor, TextShape text)
	{
		super(editor, text);
	}

	public TextDocItem(DocBuilder editor, XDoc doc)
	{
		this(editor, new TextShape(doc));
	}

	protected DocView createCopy()
	{
		// The copy gets its own cloned TextShape, not a shared one.
		return new TextDocItem(editor, (TextShape) model.clone());
	}

	protected String getIconName()
	{
		return "text";
	}
}
