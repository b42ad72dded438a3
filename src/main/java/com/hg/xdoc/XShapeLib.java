package com.hg.xdoc;

import java.awt.Shape;

/**
 * 扩展图形库。实现类名登记在doc.xShapeLib(逗号分隔)，图形出现在图形选择对话框中。
 */
public interface XShapeLib {
	/**
	 * 图形对象。
	 */
	public Shape[] getShapes();

	/**
	 * 文本表示的图形(路径数据)。
	 */
	public String[] getStrShapes();
}
