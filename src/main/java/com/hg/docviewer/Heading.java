package com.hg.docviewer;

import java.util.ArrayList;

/**
 * 目录项: 级别, 标题, 页码 (从0开始) 和页内位置.
 */
public class Heading {
	public int level;
	public String title;
	public int pageIndex;
	public int x, y;
	// 下级目录, 没有下级时为 null
	public ArrayList children;

	public Heading(int level, String title, int pageIndex, int x, int y) {
		this.level = level;
		this.title = title;
		this.pageIndex = pageIndex;
		this.x = x;
		this.y = y;
	}
}
