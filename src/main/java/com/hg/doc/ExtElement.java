package com.hg.doc;

/**
 * 扩展元素
 */
public class ExtElement extends DocView
{
	// 构造方法
	public ExtElement(DocEditor context,ExtElementData elementData)
	{
		super(context,elementData);
	}
	
	public ExtElement(DocEditor context,XDoc s)
	{
		this(context,new ExtElementData(s));
	}

	protected DocView duplicate()
	{
		// The copy gets a cloned data object so edits to the duplicate do not reach the original
		// element.
		return new ExtElement(context,(ExtElementData)elementData.clone());
	}

	protected String getElementName()
	{
		return "extele";
	}
}
