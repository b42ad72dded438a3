/*
 * JList of thumbnails painted by a ThumbnailRenderer around the given ShapeRenderer, with one
 * selection at a time; the one-argument constructor uses preserve mode.
 */
package com.hg.doc;

import javax.swing.JList;
import javax.swing.ListSelectionModel;

/**
 * 图形或图片的缩略图列表，条目横向排列、自动换行。
 */
public class ShapeList extends JList {

	public ShapeList(ShapeRenderer renderer) {
		this(true, renderer);
	}

	/**
	 * @param preserve 为true时缩略图按原样居中显示，为false时平铺(纹理、图案)
	 * @param renderer 缩略图绘制者
	 */
	public ShapeList(boolean preserve, ShapeRenderer renderer) {
		setCellRenderer(new ThumbnailRenderer(preserve, renderer));
		setLayoutOrientation(JList.HORIZONTAL_WRAP);
		// A row count of -1 with HORIZONTAL_WRAP fits as many cells per row as the list width
		// allows.
		setVisibleRowCount(-1);
		setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	}
}
