/*
 * Abstract content of an outline tree node: a display label, a leaf flag, and children supplied by
 * subclasses.
 */
package com.hg.doc.outline;

import java.util.ArrayList;

/**
 * 大纲树的节点内容：显示的标签、是否叶子及子节点
 */
public abstract class OutlineBase {
	public String label = "";
	public boolean leaf = false;

	/**
	 * 子节点列表，成员为OutlineWrapper
	 */
	public abstract ArrayList children();

	public String toString() {
		return label;
	}
}
