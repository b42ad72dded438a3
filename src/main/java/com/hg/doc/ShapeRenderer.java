package com.hg.doc;

import java.awt.image.BufferedImage;

/**
 * 列表条目的缩略图绘制者，供ShapeList和ThumbnailRenderer使用。
 */
public interface ShapeRenderer {
	/**
	 * @param item 列表条目
	 * @return 条目的缩略图
	 */
	public BufferedImage render(Object item);
}
