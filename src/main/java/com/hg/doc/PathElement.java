package com.hg.doc;

/**
 * 路径元素
 */
public class PathElement extends DocView
{
	// 构造方法
	public PathElement(DocEditor context,PathData elementData)
	{
		super(context,elementData);
	}
	
	public PathElement(DocEditor context,XDoc s)
	{
		this(context,new PathData(s));
	}

	// 复制
	protected DocView duplicate()
	{
		return new PathElement(context,(PathData)elementData.clone());
	}
	
	// 文档元素名称
	protected String getElementName()
	{
		return "path";
	}
	
	// 路径编辑回调
	protected static void applyPath(DocEditor context,String path)
	{
		// The current selection must be a PathElement, or the cast fails.
		PathElement selected=(PathElement)context.getSelected();
    	selected.setAttribute("path",path);
    	context.refresh();
    	// The element is refreshed and set as the editor element again so the editor shows the new
    	// path.
    	context.setEditorElement(selected);
    	selected.repaint();
	}
}
