package com.hg.doc;

/**
 * 正在进行的拖放: 来源("", "editor", "xml", "varTree")与被拖动的视图.
 */
public class DragState {
	/**
	 * Static, so only one drag is tracked at a time.
	 */
	public static String dragKind = "";
	public static Object view;
}
