/*
 * Document view for an extension element, holding an ExtEleElement as its model; copies clone that
 * model, and the icon name is "extele".
 */
package com.hg.doc;

/**
 * 扩展元素
 */
public class ExtElement extends DocView
{
	// 构造方法
	public ExtElement(DocBuilder context,ExtEleElement elementData)
	{
		super(context,elementData);
	}
	
	public ExtElement(DocBuilder context,XDoc s)
	{
		this(context,new ExtEleElement(s));
	}

	protected DocView createCopy()
	{
		return new ExtElement(editor,(ExtEleElement)model.clone());
	}

	protected String getIconName()
	{
		return "extele";
	}
}
