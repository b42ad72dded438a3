package com.hg.doc;

public class DocShape extends DocView
{
	public DocShape(DocEditor aEditor, TextElement2 aModel)
	{
		super (aEditor, aModel);
	}

	public DocShape(DocEditor document, XDoc aDoc)
	{
		this(document, new TextElement2(aDoc));
	}

	protected DocView createCopy()
	{
		return new DocShape(editor, (TextElement2)model.clone());
	}
	
	protected String getIconName()
	{
		return "if";
	}
}
