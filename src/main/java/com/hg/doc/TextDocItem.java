package com.hg.doc;

public class TextDocItem extends DocView
{
	public TextDocItem(DocEditor editor, TextElement text)
	{
		super(editor, text);
	}

	public TextDocItem(DocEditor editor, XDoc doc)
	{
		this(editor, new TextElement(doc));
	}

	protected DocView createCopy()
	{
		// The copy gets its own cloned TextElement, not a shared one.
		return new TextDocItem(editor, (TextElement) model.clone());
	}

	protected String getIconName()
	{
		return "text";
	}
}
