/*
 * Document view for a path element, with a PathElement2 model; copies clone that model. applyPath
 * writes a new path into the selected PathElement, then refreshes the builder, reselects the
 * element in the editor and repaints it.
 */
package com.hg.doc;

/**
 * 路径元素
 */
public class PathElement extends DocView
{
	// 构造方法
	public PathElement(DocBuilder context,PathElement2 elementData)
	{
		super(context,elementData);
	}
	
	public PathElement(DocBuilder context,XDoc s)
	{
		this(context,new PathElement2(s));
	}

	// 复制
	protected DocView createCopy()
	{
		return new PathElement(editor,(PathElement2)model.clone());
	}
	
	// 文档元素名称
	protected String getIconName()
	{
		return "path";
	}
	
	// 路径编辑回调
	protected static void applyPath(DocBuilder context,String path)
	{
		// Only a selected PathElement takes the path.
		if (!(context.getSelected() instanceof PathElement))
			return;
		PathElement selected=(PathElement)context.getSelected();
    	// The property is set first, so the refresh, the editor and the repaint all use the new
    	// path.
    	selected.putProperty("path",path);
    	context.refresh();
    	context.setEditorElement(selected);
    	selected.repaint();
	}
}
