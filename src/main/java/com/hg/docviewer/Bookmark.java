/*
 * Value object for text found on a page: the text, its page index and its x, y position.
 */
package com.hg.docviewer;

/**
 * 页面上的一段文字及其位置, 用于文字搜索列表.
 */
public class Bookmark {
	public String text;
	public int pageIndex;
	public int x, y;

	public Bookmark(String text, int pageIndex, int x, int y) {
		this.text = text;
		this.pageIndex = pageIndex;
		this.x = x;
		this.y = y;
	}

	public String toString() {
		return text;
	}
}
